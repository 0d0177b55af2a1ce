/*
 * Sends every HTTP request asynchronously on one shared OkHttpClient. Device calls go through
 * getDevice as GET requests with query parameters, and account calls go through post with a JSON
 * or form body. Both end in enqueue, which hands the outcome to the caller's CallBackUtil. The id
 * passed in comes back unchanged in the callback, so a caller can tell answers apart; server calls
 * always pass 0.
 */
package com.ipotensic.baselib.okhttp;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP calls of the app, all asynchronous. Device calls go to the Wi-Fi camera (GET, "result" 0 =
 * success), server calls to the account server (POST, "result" 1 = success). Both addresses are
 * system properties, read on every call.
 */
public class RequestClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * All calls share this client's connection pool and dispatcher threads, and the callbacks in
     * enqueue run on those threads rather than on the main thread.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static String getCameraHost() {
        return System.getProperty("idepstech.camera.host", "192.168.1.1");
    }

    public static int getCameraPort() {
        // A port property that is not a number makes parseInt throw here, in the caller's thread,
        // before any request is queued.
        return Integer.parseInt(System.getProperty("idepstech.camera.port", "80"));
    }

    public static String getServerUrl() {
        return System.getProperty("idepstech.server.url", "http://127.0.0.1:8090");
    }

    public static void getDeviceInfo(CallBackUtil<?> callBack) {
        // The info and exposure calls always use id 0; the other device calls send their id both
        // as the id query parameter and as the callback id.
        getDevice(0, "device/info", callBack);
    }

    public static void setExposure(String action, CallBackUtil<?> callBack) {
        getDevice(0, "device/exposure", callBack, "action", action);
    }

    public static void setChannel(int id, int channel, CallBackUtil<?> callBack) {
        getDevice(id, "device/channel", callBack, "id", String.valueOf(id), "value", String.valueOf(channel));
    }

    public static void setResolution(int id, String resolution, CallBackUtil<?> callBack) {
        getDevice(id, "device/resolution", callBack, "id", String.valueOf(id), "value", resolution);
    }

    public static void setWifiNameAndPassword(int id, String name, String password, CallBackUtil<?> callBack) {
        getDevice(id, "device/wifi", callBack, "id", String.valueOf(id), "name", name, "password", password);
    }

    public static void login(String json, CallBackUtil<Integer> callBack) {
        post("/user/login", RequestBody.create(JSON, json), callBack);
    }

    public static void register(String json, CallBackUtil<Integer> callBack) {
        post("/user/register", RequestBody.create(JSON, json), callBack);
    }

    public static void forgetPassword(String json, CallBackUtil<Integer> callBack) {
        post("/user/forget_password", RequestBody.create(JSON, json), callBack);
    }

    public static void logout(String json, CallBackUtil<Integer> callBack) {
        post("/user/logout", RequestBody.create(JSON, json), callBack);
    }

    public static void bindJPush(String json, CallBackUtil<Integer> callBack) {
        post("/user/bind_jpush", RequestBody.create(JSON, json), callBack);
    }

    public static void changePassword(String json, CallBackUtil<Integer> callBack) {
        post("/user/change_password", RequestBody.create(JSON, json), callBack);
    }

    /**
     * Form-encoded params; files is always null from the app and not sent.
     */
    public static void feedback(Map<String, String> params, Map<String, File> files, CallBackUtil<Integer> callBack) {
        // Entries are added in the map's iteration order, and an empty map sends an empty form
        // body.
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        post("/user/feedback", builder.build(), callBack);
    }

    private static void getDevice(int id, String path, CallBackUtil<?> callBack, String... query) {
        // addPathSegments splits on '/', so setChannel(3, 2) yields /device/channel?id=3&value=2
        // on the configured host and port; query values are percent-encoded, so Wi-Fi names and
        // passwords with spaces or '&' stay intact.
        HttpUrl.Builder url = new HttpUrl.Builder().scheme("http").host(getCameraHost()).port(getCameraPort())
                .addPathSegments(path);
        // query must hold name, value pairs, because an odd count makes query[i + 1] run past the
        // end.
        for (int i = 0; i < query.length; i += 2) {
            url.addQueryParameter(query[i], query[i + 1]);
        }
        enqueue(id, new Request.Builder().url(url.build()).build(), callBack);
    }

    private static void post(String path, RequestBody body, CallBackUtil<?> callBack) {
        // The path is appended to the property text as is, so a trailing slash on the property
        // gives a path starting with '//'; a URL OkHttp cannot parse makes url() throw before
        // enqueue.
        enqueue(0, new Request.Builder().url(getServerUrl() + path).post(body).build(), callBack);
    }

    private static void enqueue(final int id, Request request, final CallBackUtil<?> callBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection and I/O errors, such as nothing listening on the server port, reach
                // the caller's onFailure on the main thread.
                callBack.handleFailure(id, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any HTTP status arrives here unchecked, and CallBackUtil parses and closes the
                // body on this thread before posting the result.
                callBack.handleResponse(id, call, response);
            }
        });
    }
}
