/*
 * Starts playback of a QPackage through a chain of checks. playPackageSafely rejects null input
 * and, for a FragmentActivity, asks FeatureAccessChecker. tryPlay then handles empty packages,
 * unlocks encrypted ones with a stored password or an unlock dialog, and sends non-anonymous
 * surveys with repositories through an agreement dialog. Every path that plays ends in
 * launchPlayer, which picks the activity from the play mode of the named play setting, launches
 * the request and informs each registered PlayerListener. Dialog callbacks resume play later
 * through play, playChecked or playSurvey, so a false return can mean play was deferred rather
 * than refused.
 */
package com.solrozo.qcm.utils;

import play.PlayRequest;

import data.DataManager;

import callbacks.ResultCallback2;

import cache.CacheStore;

import app.io2.FeatureSet;
import app.io2.ParcelableValueHolder;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.entities.Survey;

import results.PackageResult;

import app.resources3.StringResources;

import app.dialogs2.QcmDialogs;

import helpers.FeatureAccessChecker;
import app.feedback.FeedbackManager;

import surveys.FormDialogs;

import java.util.ArrayList;
import java.util.List;

import utils.StringUtils;

/**
 * Plays packages, choosing the quiz or the exercise screen from the play mode
 * that the play setting gives for the package.
 */

public abstract class PackagePlayer {
    /**
     * Called after each launch with the play mode that chose the activity.
     */
    public static interface PlayerListener {
        void onPlayed(Context context, QPackage pkg, int playMode, String originator);
    }

    /**
     * Registered listeners in call order; every access synchronizes on the list itself.
     */
    static final List listeners = new ArrayList();

    /**
     * Re-enters tryPlay, so the empty-package, encryption and survey checks run again, but the
     * feature check does not.
     */
    static boolean playChecked(Context context, final QPackage pkg, final String originator,
            final String playSettings, String key) {
        return tryPlay(context, pkg, originator, playSettings, key);
    }

    /**
     * Store that holds the per-survey agreement flags.
     */
    static CacheStore getPlayerSettings() {
        return lookupPlayerSettings();
    }

    /**
     * Launches at once, skipping every check; the unlock dialog uses it once it has supplied a
     * key.
     */
    static boolean play(Context context, final QPackage pkg, final String originator,
            final String playSettings, String key) {
        return playNow(context, pkg, originator, playSettings, key);
    }

    /**
     * Plays a survey with the form data collected by the agreement dialogs as extras, skipping the
     * checks.
     */
    static void playSurvey(Context context, Survey survey, String originator,
            String playSettings, String key, Bundle extras) {
        launchSurveyPlayer(context, survey, originator, playSettings, key, extras);
    }

    private static boolean tryPlay(Context context, final QPackage pkg, final String originator,
            final String playSettings,String key) {
        // The question count is read first, so an empty package is handled before any unlock
        // attempt.
        final int totalQuestions = pkg.getSummary().getConfig().getTotalQuestionCount();

        // With no questions in SINGLE workspace mode the package is not played, and a
        // FragmentActivity is offered a remove confirmation instead; in other modes an empty
        // package continues.
        if (totalQuestions <= 0
                && QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE) {
            if (context instanceof FragmentActivity)
                QcmDialogs.showRemoveConfirm((FragmentActivity) context, pkg,
                        "QPackagePLayer");
            return false;
        }

        /*
         * Checks if the encryption protection of the pkg is not opened yet
         */
        if (!Quasatro.isEncryptionProtectionOpened(pkg)) {
            // Only a QcmFile is unlocked without a dialog, using a password from the user password
            // provider.
            if (pkg instanceof QcmFile) {
                QcmFile qFile = (QcmFile) pkg;
                String passwd = QcmMaker.getInstance().getUserPasswordProvider()
                        .getPassword(qFile);

                boolean unlocked = false;
                try {
                    // An empty password skips the open attempt, and an exception while opening
                    // leaves unlocked false.
                    unlocked = !StringUtils.isEmpty(passwd)
                            && qFile.openEncryptionProtection(passwd);
                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {
                    // After a successful unlock the checks restart with the password passed as the
                    // key, so the next pass goes past this branch.
                    if (unlocked) {
                        return tryPlay(context, pkg, originator, playSettings, passwd);
                    }
                }
            }
            // Reached when the package is not a QcmFile or the silent unlock failed; the unlock
            // dialog may play it later, so this call returns false.
            promptAndPlay(context, pkg, originator, playSettings);
            return false;
        }

        Survey survey = null;
        try {
            // A package that is not a valid survey raises InvalidSurveyException, which is ignored
            // so the package plays as an ordinary one.
            survey = Survey.from(pkg);
            if (survey.getRepositoryCount() > 0 && !survey.isAnonymous()) {
                // A true result means a dialog now owns the rest of the flow, so play is deferred.
                if (checkSurveyAgreement(context, survey, originator,
                        playSettings, key))
                    return false;
            }
        } catch (final Survey.InvalidSurveyException e) {
        }

        return launchPlayer(context, pkg, originator, playSettings,key, null);
    }

    /**
     * Listeners run in list order while the list lock is held.
     */
    private static void notifyListeners(Context context, QPackage pkg, int re, String originator) {
        synchronized (listeners) {
            for (Object o : listeners)
                ((PlayerListener) o).onPlayed(context, pkg, re, originator);
        }
    }

    private static CacheStore lookupPlayerSettings() {
        return DataManager.getStore("QPackagePLayer");
    }

    private static final boolean playNow(Context context, QPackage pkg, String originator,
            final String settings, final String key) {
        return launchPlayer(context, pkg, originator, settings, key, null);
    }

    /**
     * Launch the exercise browser with a play setting for the given package
     * 
     * @param context
     * @param pkg
     * @param settings
     * @param extras
     * @return true whatever the result
     */
    private static final boolean launchPlayer(Context context, QPackage pkg, String originator,
            String settings, String key,
            Bundle extras) {
        // The play mode comes from the named play setting's config for this package: 1 opens
        // QuizActivity, while 0 and any other value open ExerciseActivity, so a mode of 2 still
        // opens ExerciseActivity.
        final int playMode = QcmMaker.getPlaySettings(settings).getConfig(pkg).getPlayMode();

        PlayRequest request = QcmMaker.getInstance().createExerciseBrowser().putExtras(extras).setPackage(pkg);
        // A key provider is attached only for a non-empty key; the silent-unlock path passes the
        // password here.
        if(!StringUtils.isEmpty(key))
            request.setKeyProvider(new ConstantKeyProvider(key));
        switch (playMode) {
        case 0:
            request.setActivityClass(
                    ExerciseActivity.class);
            break;
        case 1:
            request.setActivityClass(QuizActivity.class);
            break;
        default:
            request.setActivityClass(
                    ExerciseActivity.class);
            break;
        }
        request.launch(context);

        // Listeners are told after the launch is requested, with the mode chosen above.
        notifyListeners(context, pkg, playMode, originator);
        return true;
    }

    public static final boolean playPackage(final Context context, final QPackage pkg,
            final String originator) {
        // Uses the play setting named default and no key.
        return playPackageWith(context, pkg, originator,
                "default");
    }

    public static final boolean playPackageWith(Context context, final QPackage pkg,
            final String originator, final String playSetting) {
        return playPackageSafely(context, pkg, originator, playSetting,null);
    }

    public static final boolean playPackageSafely(final Context context, final QPackage pkg,
            final String originator, final String playSetting,final String key) {
        // A null context gets no toast; a null package with a context gets the invalid-package
        // toast.
        if (pkg == null || context == null) {
            if (context != null)
                ToastUtils.makeToastFromResource(context,
                        StringResources.invalidPackage, Toast.LENGTH_LONG)
                        .show();
            return false;
        }
        // Only a FragmentActivity goes through the feature check; other contexts go straight to
        // tryPlay.
        if (context instanceof FragmentActivity) {
            final FragmentActivity activity = (FragmentActivity) context;
            // When access is not allowed this call returns false and the callback may act later; a
            // result with no feature difference does nothing.
            if (!FeatureAccessChecker
                    .check(activity, QcmMaker.OpenMode.READER, pkg,
                            new ResultCallback2<PackageResult>() {

                                @Override
                                public void onComplete(PackageResult result) {
                                    if (result.second != null
                                            && !((FeatureSet.FeatureDiff) result.second)
                                                    .isEmpty()) {
                                        // -2 asks for a rating, -1 plays the package anyway
                                        if (-2 == ((Integer) result.first)) {
                                            FeedbackManager
                                                    .rateOnGooglePlay(activity);
                                        } else if (-1 == ((Integer) result.first)) {
                                            // playChecked skips the feature check, so play goes
                                            // ahead despite the feature difference.
                                            playChecked(context, pkg,
                                                    originator, playSetting,
                                                    key);
                                        }
                                    }
                                }

                            }).isAllowed())
                return false;
        }
        return tryPlay(context, pkg, originator, playSetting,key);
    }

    private static void launchSurveyPlayer(Context context, Survey survey, String originator,
            String playSettings, String key,
            Bundle extras) {
        // The Survey is passed as the package, carrying the collected extras into the play
        // request.
        launchPlayer(context, survey, originator, playSettings, key, extras);
    }

    private static void promptAndPlay(final Context context, final QPackage pkg,
            final String originator, final String playSettings) {
        // Without a FragmentActivity that is still running, no dialog is shown and the package is
        // not played.
        if (!(context instanceof FragmentActivity))
            return;
        final FragmentActivity activity = (FragmentActivity) context;
        if ((activity == null || activity.isFinishing()))
            return;

        final AnalyticsLogger logger = AnalyticsLogger.getInstance(activity);
        QcmDialogs.showUnlockDialog(activity, pkg, new ResultCallback2<PackageResult>() {

            @Override
            public void onComplete(PackageResult result) {
                // Plays only when result.second is true, using result.first as the key; the log
                // call with -1 runs whether or not it plays.
                if ((Boolean) result.second)
                    play(activity, pkg, originator, playSettings,
                            (String) result.first);
                logger.logShowEncrypted(pkg, -1);
            }

        }).setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling logs 4 instead of -1 and plays nothing.
                logger.logShowEncrypted(pkg, 4);
            }
        });
    }

    /**
     * Returns true whenever a dialog is shown, which is every time the context is a
     * FragmentActivity; otherwise it returns false and the caller plays without any agreement
     * step.
     */
    private static boolean checkSurveyAgreement(final Context context, final Survey survey,
            final String originator, final String playSettings,
            final String key) {
        if (!(context instanceof FragmentActivity))
            return false;

        Repository repository = survey.getRepository(0);
        final List<Form.Field> emptyFields = repository.getIdentities().getEmptyFields();
        final Form form = survey.getForm();
        // The agreement flag is keyed by the survey's last computed signature, so each signature
        // has its own flag.
        final String agreementKey = "survey_require_agreement_"
                + survey.getSummary().getLastComputedSignature();
        // The flag defaults to true and is set false once a form is submitted; its value feeds the
        // dialogs' Boolean argument.
        final ParcelableValueHolder hideNextTime = new ParcelableValueHolder(
                Boolean.valueOf(getPlayerSettings().getBoolean(agreementKey, true)));
        float version = survey.getSummary().getConfig().getBuildToolsVersion();
        // Surveys built with tools older than version 5 skip the identity step and only show the
        // form: version 4.9 takes this branch, while 5.0 does not.
        if (version < 5) {
            FormDialogs.showFormDialog((FragmentActivity) context, survey.getForm(),
                    hideNextTime.getAs(Boolean.class),
                    new ResultCallback2<Form>() {
                        @Override
                        public void onComplete(Form filledForm) {
                            getPlayerSettings().putBoolean(agreementKey, false);
                            playSurvey(context, survey, originator, playSettings, key,
                                    new Bundle(filledForm.getContentMap()));
                        }
                    });
            return true;
        }

        // Missing identity fields are asked for first, and FormCallback then finishes the survey
        // form and plays.
        if (!emptyFields.isEmpty())
            FormDialogs.showIdentityDialog((FragmentActivity) context, repository,
                    new Form(repository.getIdentities()
                            .getEmptyFields()),
                    hideNextTime.getAs(Boolean.class),
                    new FormCallback(agreementKey, form, context, hideNextTime,
                            survey, originator, playSettings, key));
        else
            FormDialogs.showFormDialog((FragmentActivity) context, survey.getForm(),
                    hideNextTime.getAs(Boolean.class),
                    new ResultCallback2<Form>() {
                        // With all identities filled, only the form is shown and its contents
                        // become the play extras.
                        @Override
                        public void onComplete(Form filledForm) {
                            getPlayerSettings().putBoolean(agreementKey, false);
                            playSurvey(context, survey, originator, playSettings, key,
                                    new Bundle(filledForm.getContentMap()));
                        }
                    });
        return true;
    }

    public static boolean insertListener(int location, PlayerListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener))
                return false;
            // With 3 listeners, locations 0 to 2 insert there, while 3 and above, or any negative
            // value, append. A listener already present returns false.
            if (location >= 0 && location < listeners.size())
                listeners.add(location, listener);
            else
                listeners.add(listener);
            return true;
        }
    }

    public static boolean addListener(PlayerListener listener) {
        // Appends, since -1 falls outside the insert range.
        return insertListener(-1, listener);
    }

    public static boolean removeListener(PlayerListener listener) {
        synchronized (listeners) {
            // Returns whether the listener was registered.
            return listeners.remove(listener);
        }
    }
}
