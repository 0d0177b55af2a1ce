package com.ipotensic.baselib.okhttp;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callback of a RequestClient call. onParseResponse runs on the network thread and its value goes
 * to onResponse on the main thread; a network error, or an exception of onParseResponse, goes to
 * onFailure on the main thread.
 */
public abstract class CallBackUtil<T> {

    public abstract T onParseResponse(int id, Call call, Response response) throws Exception;

    public abstract void onResponse(int id, T response);

    public abstract void onFailure(int id, Call call, Exception exception);

    final void handleResponse(final int id, final Call call, Response response) {
        final T result;
        try (Response r = response) {
            result = onParseResponse(id, call, r);
        } catch (Exception e) {
            handleFailure(id, call, e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> onResponse(id, result));
    }

    final void handleFailure(final int id, final Call call, final Exception exception) {
        new Handler(Looper.getMainLooper()).post(() -> onFailure(id, call, exception));
    }
}
