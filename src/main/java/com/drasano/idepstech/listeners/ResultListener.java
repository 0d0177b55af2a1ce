package com.drasano.idepstech.listeners;

import android.app.Activity;

import com.ipotensic.baselib.okhttp.CallBackUtil;
import com.ipotensic.baselib.okhttp.JsonParser;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callback of the account server calls. The answer's "result" code (1 = success) is handed, on
 * the network thread, first to onResponseString with the body, then to onResponseInWorkThread,
 * and finally to onResponseInMainThread on the main thread. An unreadable answer or a network
 * error goes to onFailed on the main thread.
 */
public abstract class ResultListener extends CallBackUtil<Integer> {
    protected final Activity activity;

    public ResultListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final Integer onParseResponse(int id, Call call, Response response) throws Exception {
        String body = response.body().string();
        int code = JsonParser.getResultCode(body);
        onResponseString(code, body);
        onResponseInWorkThread(id, code);
        return code;
    }

    @Override
    public final void onResponse(int id, Integer code) {
        onResponseInMainThread(id, code);
    }

    @Override
    public final void onFailure(int id, Call call, Exception exception) {
        onFailed(id, exception);
    }

    /**
     * Network thread. Note the first argument is the result code, not the request id.
     */
    public void onResponseString(int resultCode, String responseBody) {
    }

    /**
     * Network thread.
     */
    public void onResponseInWorkThread(int id, int resultCode) {
    }

    /**
     * Main thread.
     */
    public abstract void onResponseInMainThread(int id, int resultCode);

    /**
     * Main thread.
     */
    public abstract void onFailed(int id, Exception e);
}
