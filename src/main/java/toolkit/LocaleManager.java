package toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the language the app's screens are shown in.
 */
public class LocaleManager {

    final Context context;

    LocaleManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static LocaleManager of(Context context) {
        return new LocaleManager(context);
    }

    /**
     * Shows the app in that language (a language code, e.g. "fr"): the default locale and the
     * resources of the app and of the activity, when one is given, are set to it; the activity is
     * created again to show it.
     */
    public void applyLocale(Activity activity, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        update(context.getResources(), locale);
        if (activity != null) {
            update(activity.getResources(), locale);
            activity.recreate();
        }
    }

    @SuppressWarnings("deprecation")
    static void update(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
