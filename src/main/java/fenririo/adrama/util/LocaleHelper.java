/*
 * Reads and writes the language setting in the default shared preferences. It builds contexts
 * whose configuration carries that language, and activities wrap their base context with onAttach.
 */
package fenririo.adrama.util;

import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the app language ("en" or "zh") stored under the language setting's key.
 */
public class LocaleHelper {
    private LocaleHelper() {
    }

    /**
     * Returns a context whose configuration has the stored language, for attachBaseContext.
     */
    public static Context onAttach(Context context) {
        return updateResources(context, getPersistedData(context, Const.LANGUAGE_DEFAULT));
    }

    public static String getPersistedData(Context context, String defaultLanguage) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Const.LANGUAGE, defaultLanguage);
    }

    public static boolean isChinese(Context context) {
        // Only an exact match with LANGUAGE_CHINESE counts. A missing setting falls back to
        // LANGUAGE_DEFAULT.
        return Const.LANGUAGE_CHINESE.equals(getPersistedData(context, Const.LANGUAGE_DEFAULT));
    }

    /**
     * Stores the language and returns a context whose configuration has it. Screens already
     * created keep their language until they are recreated.
     */
    public static Context setLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(Const.LANGUAGE, language)
                .apply();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        // Copies the current configuration so that only the locale differs.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        // The given context is left unchanged; callers must use the returned one.
        return context.createConfigurationContext(configuration);
    }
}
