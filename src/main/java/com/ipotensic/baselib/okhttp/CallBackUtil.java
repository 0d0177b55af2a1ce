package com.ipotensic.baselib.okhttp;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callback of a RequestClient call. onParseResponse runs on the network thread and its value
 * goes to onResponse on the main thread. A network error, or any exception thrown by
 * onParseResponse, goes to onFailure on the main thread instead.
 */
public abstract class CallBackUtil<T> {

    /**
     * Network thread. Reads the response (e.g. response.body().string()) and returns the value
     * for onResponse.
     */
    public abstract T onParseResponse(int id, Call call, Response response) throws Exception;

    /**
     * Main thread.
     */
    public abstract void onResponse(int id, T response);

    /**
     * Main thread.
     */
    public abstract void onFailure(int id, Call call, Exception exception);

    /**
     * Called by RequestClient on the network thread with the answer of the call.
     */
    final void handleResponse(final int id, final Call call, Response response) {
        final T result;
        try {
            result = onParseResponse(id, call, response);
        } catch (Exception e) {
            handleFailure(id, call, e);
            return;
        } finally {
            response.close();
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onResponse(id, result);
            }
        });
    }

    /**
     * Called by RequestClient when the call failed.
     */
    final void handleFailure(final int id, final Call call, final Exception exception) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onFailure(id, call, exception);
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
