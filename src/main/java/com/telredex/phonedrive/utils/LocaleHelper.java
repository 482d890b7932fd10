package com.telredex.phonedrive.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.telredex.phonedrive.SettingsParameter;

import java.util.Locale;

/**
 * Applies the language stored in SettingsParameter to a context. A code such as "zh-rTW" means
 * language zh, region TW; the empty code keeps the device's language.
 */
public class LocaleHelper {

    public static Context onAttach(Context context) {
        return updateResources(context, getLanguage(context));
    }

    public static String getLanguage(Context context) {
        return new SettingsParameter(context).getLanguage();
    }

    public static Context setLocale(Context context, String language) {
        // The language is stored before it is applied, so activities created later get the same
        // one through onAttach.
        new SettingsParameter(context).setLanguage(language);
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        if (language.isEmpty()) {
            // Back to the device's language, also for what formats with the default locale.
            Locale.setDefault(Resources.getSystem().getConfiguration().locale);
            return context;
        }

        // A code "zh-rTW" gives "zh" and "TW"; "en" gives one part, so the locale has no region.
        // Parts after a second "-r" are ignored.
        String[] parts = language.split("-r");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        // The default locale is also set so formatting that uses Locale.getDefault() matches the
        // resources.
        Locale.setDefault(locale);

        // This is a copy, so the passed context's configuration stays as it was; only the returned
        // context has the new locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
