package com.ipotensic.baselib.listeners;

/**
 * A single answer, delivered on the main thread.
 */
public interface OnResponseListener<T> {
    void onResponse(T response);
}
