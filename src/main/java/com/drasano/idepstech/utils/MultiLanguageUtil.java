package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.drasano.idepstech.interfaces.OnLanguageChangedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * App language by display name ("中文" or "English"). The choice is saved in the app's
 * preferences; until one is saved the system locale decides (Chinese for zh, else English).
 */
public class MultiLanguageUtil {
    public static final String LANGUAGE_CHINESE = "中文";
    public static final String LANGUAGE_ENGLISH = "English";

    private static final String PREFS_NAME = "language_prefs";
    private static final String KEY_LANGUAGE = "language";

    private static final List<String> SUPPORT_LANGUAGES = Arrays.asList(LANGUAGE_CHINESE, LANGUAGE_ENGLISH);

    /**
     * Static, so every screen unregisters in onDestroy.
     */
    private static final List<OnLanguageChangedListener> listeners = new ArrayList<>();

    private MultiLanguageUtil() {
    }

    public static List<String> getSupportLanguages() {
        return new ArrayList<>(SUPPORT_LANGUAGES);
    }

    /**
     * The saved language, or the one matching the system locale when none is saved.
     */
    public static String getCurLanguage(Context context) {
        String saved = getSavedLanguage(context);
        if (saved != null) {
            return saved;
        }
        // Nothing saved means nothing changed the app's resources yet, so they follow the system.
        Locale locale = context != null ? getLocale(context.getResources().getConfiguration()) : null;
        if (locale == null) {
            locale = getLocale(Resources.getSystem().getConfiguration());
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return "zh".equals(locale.getLanguage()) ? LANGUAGE_CHINESE : LANGUAGE_ENGLISH;
    }

    public static boolean isChinese(Context context) {
        return LANGUAGE_CHINESE.equals(getCurLanguage(context));
    }

    /**
     * Saves the language and switches the resources' locale, then tells every listener. Nothing
     * happens when the language is unknown or already current.
     */
    public static void changeLanguage(Context context, String language) {
        if (context == null || language == null || !SUPPORT_LANGUAGES.contains(language)) {
            return;
        }
        if (language.equals(getCurLanguage(context))) {
            return;
        }
        getPrefs(context).edit().putString(KEY_LANGUAGE, language).apply();
        Locale locale = toLocale(language);
        Locale.setDefault(locale);
        applyLocale(context.getApplicationContext().getResources(), locale);
        applyLocale(context.getResources(), locale);
        // Copied first: listeners remove themselves (finish or recreate) while being called.
        List<OnLanguageChangedListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (OnLanguageChangedListener listener : copy) {
            listener.onLanguageChanged();
        }
    }

    /**
     * Applies the saved language (if any) to the application's resources.
     */
    public static void applySavedLanguage(Context context) {
        String saved = getSavedLanguage(context);
        if (saved != null) {
            Locale locale = toLocale(saved);
            Locale.setDefault(locale);
            applyLocale(context.getApplicationContext().getResources(), locale);
        }
    }

    /**
     * Applies the saved language to a new screen's resources.
     */
    public static void onActivityCreate(Activity activity) {
        if (activity == null) {
            return;
        }
        String saved = getSavedLanguage(activity);
        if (saved != null) {
            Locale locale = toLocale(saved);
            applyLocale(activity.getResources(), locale);
            applyLocale(activity.getApplicationContext().getResources(), locale);
        }
    }

    public static void addLanguageChangedListener(OnLanguageChangedListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(OnLanguageChangedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static String getSavedLanguage(Context context) {
        if (context == null) {
            return null;
        }
        String saved = getPrefs(context).getString(KEY_LANGUAGE, null);
        return SUPPORT_LANGUAGES.contains(saved) ? saved : null;
    }

    private static SharedPreferences getPrefs(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static Locale toLocale(String language) {
        return LANGUAGE_CHINESE.equals(language) ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
    }

    private static Locale getLocale(Configuration config) {
        if (config == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().isEmpty() ? null : config.getLocales().get(0);
        }
        return config.locale;
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Resources resources, Locale locale) {
        if (resources == null) {
            return;
        }
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
