package com.drasano.idepstech.interfaces;

/**
 * Called by MultiLanguageUtil after the app language changed.
 */
public interface OnLanguageChangedListener {
    void onLanguageChanged();
}
