package com.drasano.idepstech.listeners;

import android.app.Activity;

import com.ipotensic.baselib.okhttp.CallBackUtil;
import com.ipotensic.baselib.okhttp.JsonParser;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callback of the account server calls. The answer's "result" code (1 = success) goes, on the
 * network thread, to onResponseString with the body and to onResponseInWorkThread, then to
 * onResponseInMainThread. An unreadable answer or a network error goes to onFailed (main thread).
 */
public abstract class ResultListener extends CallBackUtil<Integer> {

    public ResultListener(Activity activity) {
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
     * Network thread. The first argument is the result code, not the request id.
     */
    public void onResponseString(int resultCode, String responseBody) {
    }

    public void onResponseInWorkThread(int id, int resultCode) {
    }

    public abstract void onResponseInMainThread(int id, int resultCode);

    public abstract void onFailed(int id, Exception e);
}
