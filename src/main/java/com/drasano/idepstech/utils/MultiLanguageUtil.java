package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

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
    private static final String KEY_LANGUAGE = "language";

    /**
     * Static, so every screen unregisters in onDestroy.
     */
    private static final List<OnLanguageChangedListener> listeners = new ArrayList<>();

    public static List<String> getSupportLanguages() {
        return Arrays.asList(LANGUAGE_CHINESE, LANGUAGE_ENGLISH);
    }

    public static String getCurLanguage(Context context) {
        String saved = getPrefs(context).getString(KEY_LANGUAGE, null);
        if (saved != null) {
            return saved;
        }
        // Nothing saved means nothing changed the app's resources yet, so they follow the system.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return "zh".equals(locale.getLanguage()) ? LANGUAGE_CHINESE : LANGUAGE_ENGLISH;
    }

    public static boolean isChinese(Context context) {
        return LANGUAGE_CHINESE.equals(getCurLanguage(context));
    }

    /**
     * Saves and applies the language, then tells every listener. Nothing happens when the language
     * is unknown or already current.
     */
    public static void changeLanguage(Context context, String language) {
        if (!getSupportLanguages().contains(language) || language.equals(getCurLanguage(context))) {
            return;
        }
        getPrefs(context).edit().putString(KEY_LANGUAGE, language).apply();
        applySavedLanguage(context);
        // Copied first: listeners remove themselves (finish or recreate) while being called.
        for (OnLanguageChangedListener listener : new ArrayList<>(listeners)) {
            listener.onLanguageChanged();
        }
    }

    /**
     * Applies the saved language (if any) to the context's and the application's resources.
     */
    public static void applySavedLanguage(Context context) {
        String saved = getPrefs(context).getString(KEY_LANGUAGE, null);
        if (saved == null) {
            return;
        }
        Locale locale = LANGUAGE_CHINESE.equals(saved) ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        Locale.setDefault(locale);
        for (Resources resources : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * Applies the saved language to a new screen's resources.
     */
    public static void onActivityCreate(Activity activity) {
        applySavedLanguage(activity);
    }

    public static void addLanguageChangedListener(OnLanguageChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OnLanguageChangedListener listener) {
        listeners.remove(listener);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("language_prefs", Context.MODE_PRIVATE);
    }
}
