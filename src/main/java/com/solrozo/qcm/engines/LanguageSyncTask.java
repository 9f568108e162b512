/*
 * Switches the app locale to the language configured in a launched package while its activity
 * lives. On each run it compares the maker's language with the package's, ignoring case. If they
 * differ and the package language is supported, it applies that language and schedules an
 * ON_DESTROY check. A finishing activity cancels this task and restores the language captured
 * before the switch; otherwise the task is re-armed for the next ON_RESUME.
 */
package com.solrozo.qcm.engines;

import play.PlayRequest;

import android.app.Activity;

import java.util.Objects;

import toolkit.LocaleManager;

import tasks.ActivityTasks;

class LanguageSyncTask implements ActivityTasks.Task {
    final QcmMaker maker;
    final PlayRequest.Launch entry;

    LanguageSyncTask(QcmMaker maker, PlayRequest.Launch entry) {
        this.maker = maker;
        this.entry = entry;
    }

    private void onLanguageApplied(String currentLang, Activity instance, int stateChange3) {
        if (instance.isFinishing()) {
            // Restore the previous language once the activity is gone
            ActivityTasks.cancel(this);
            LocaleManager.of(maker).applyLocale(null, currentLang);
        } else {
            ActivityTasks.schedule(maker, instance.getClass(), this, ActivityTasks.ON_RESUME);
        }
    }

    @Override
    public void onRun(Activity instance, int stateChange) {
        try {
            String currentLang = maker.getLocale().getLanguage();
            String entryLang = entry.getTarget().getPackage().getSummary().getConfig().getLanguage();

            // A null package language, or one that differs only in case, leaves the locale
            // unchanged.
            if (entryLang != null && !Objects.equals(currentLang.toLowerCase(), entryLang.toLowerCase())) {
                if (maker.isLocaleSupported(entryLang)) {
                    LocaleManager.of(maker).applyLocale(instance, entryLang);
                    ActivityTasks.schedule(maker, instance.getClass(),
                            (instance2, stateChange2) -> onLanguageApplied(currentLang, instance2, stateChange2),
                            ActivityTasks.ON_DESTROY);
                }
            }
        } catch (Exception e) {
            // Any exception from the lookups is logged and swallowed.
            e.printStackTrace();
        }
    }
}
