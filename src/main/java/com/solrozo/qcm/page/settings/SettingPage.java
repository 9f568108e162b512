package com.solrozo.qcm.page.settings;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

/**
 * A settings page of preferences whose changes a part of the settings screen may hold back (e.g.
 * app.editor.PlayerSettingsMenu, for premium settings): its listener hears each change of the
 * page's preferences before it is saved.
 */
public abstract class SettingPage extends PreferenceFragmentCompat {

    /**
     * Hears a change before it is saved; returns true to hold it back (it dealt with it), false to
     * let it through.
     */
    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    OnPreferenceChangeListener onPreferenceChangeListener;

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        this.onPreferenceChangeListener = listener;
    }

    @Override
    public void setPreferenceScreen(PreferenceScreen screen) {
        super.setPreferenceScreen(screen);
        listen(screen);
    }

    void listen(PreferenceGroup group) {
        for (int i = 0; group != null && i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            preference.setOnPreferenceChangeListener((p, value) -> onPreferenceChangeListener == null
                    || !onPreferenceChangeListener.onPreferenceChange(p, value));
            if (preference instanceof PreferenceGroup)
                listen((PreferenceGroup) preference);
        }
    }
}
