package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.solrozo.qcm.entities.QPackageConfig;

/**
 * The play modes of packages: those a package supports, and the one chosen for each package,
 * saved under a name (the screen it was chosen from).
 */
public final class PlaySettings {

    /**
     * The package supports one play mode only.
     */
    public static final int FLAG_RESTRICTED = 8;
    /**
     * With FLAG_RESTRICTED: the supported mode is the quiz (1), not the exercises (0).
     */
    public static final int FLAG_QUIZ = 1;

    private PlaySettings() {}

    /**
     * From the package's "supports" extra: "default" alone gives FLAG_RESTRICTED, "quiz" alone
     * FLAG_RESTRICTED | FLAG_QUIZ; both, or no such extra, give 0.
     */
    public static int getFlags(QPackage qPackage) {
        return getFlags(qPackage != null ? qPackage.getSummary() : null);
    }

    /**
     * The same flags for a questionnaire (a test's original one), from its summary.
     */
    public static int getFlags(Questionnaire questionnaire) {
        return getFlags(questionnaire != null ? questionnaire.getSummary() : null);
    }

    private static int getFlags(QSummary summary) {
        String supports = summary != null ? summary.getStringExtra("supports") : null;

        if ("default".equals(supports))
            return FLAG_RESTRICTED;
        else if ("quiz".equals(supports))
            return FLAG_RESTRICTED | FLAG_QUIZ;

        return 0;
    }

    /**
     * The play mode chosen for each package (by its uri), kept in the preferences of its name.
     */
    public static class Configurator {
        static final String KEY_SET = "play_settings_set";
        static final String KEY_DEFAULT = "play_settings_default_mode";
        final SharedPreferences preferences;

        public Configurator(Context context, String name) {
            preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        /**
         * The configuration saved for the package; defaultConfig when none is.
         */
        public QPackageConfig load(QPackage qPackage, QPackageConfig defaultConfig) {
            String key = qPackage.getUriString();

            if (!preferences.contains(key))
                return defaultConfig;

            return new QPackageConfig(preferences.getInt(key, defaultConfig.getPlayMode()));
        }

        public QPackageConfig getConfig(QPackage qPackage) {
            return load(qPackage, new QPackageConfig(preferences.getInt(KEY_DEFAULT, QPackageConfig.defaultOne().getPlayMode())));
        }

        /**
         * The mode of the packages for which none was chosen.
         */
        public void setDefaultPlayMode(int playMode) {
            preferences.edit().putInt(KEY_DEFAULT, playMode).putBoolean(KEY_SET, true).apply();
        }

        public void save(QPackage qPackage, QPackageConfig config) {
            preferences.edit()
                    .putInt(qPackage.getUriString(), config.getPlayMode())
                    .putBoolean(KEY_SET, true)
                    .apply();
        }

        public void setPlayMode(QPackage qPackage, int playMode) {
            QPackageConfig config = getConfig(qPackage);
            config.setPlayMode(playMode);
            save(qPackage, config);
        }

        /**
         * A play mode was chosen at least once under this name.
         */
        public boolean isSet() {
            return preferences.getBoolean(KEY_SET, false);
        }
    }
}
