package com.ipotensic.baselib.okhttp;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP calls of the app, all asynchronous on one shared client.
 * <p>
 * Device calls go to the Wi-Fi camera (GET, JSON answer whose "result" 0 means success). Server
 * calls go to the account server (POST, JSON answer whose "result" 1 means success). Both
 * addresses are system properties, read on every call.
 */
public class RequestClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Ids handed to the callbacks of the calls that take none.
     */
    public static final int ID_DEVICE_INFO = 100;
    public static final int ID_EXPOSURE = 101;
    public static final int ID_LOGIN = 200;
    public static final int ID_REGISTER = 201;
    public static final int ID_FORGET_PASSWORD = 202;
    public static final int ID_LOGOUT = 203;
    public static final int ID_BIND_JPUSH = 204;
    public static final int ID_FEEDBACK = 205;
    public static final int ID_CHANGE_PASSWORD = 206;

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Camera address, setting "idepstech.camera.host" (default 192.168.1.1).
     */
    public static String getCameraHost() {
        return System.getProperty("idepstech.camera.host", "192.168.1.1").trim();
    }

    /**
     * Camera HTTP port, setting "idepstech.camera.port" (default 80).
     */
    public static int getCameraPort() {
        try {
            return Integer.parseInt(System.getProperty("idepstech.camera.port", "80").trim());
        } catch (NumberFormatException e) {
            return 80;
        }
    }

    /**
     * Account server base URL without trailing slash, setting "idepstech.server.url".
     */
    public static String getServerUrl() {
        String url = System.getProperty("idepstech.server.url", "http://127.0.0.1:8090").trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    // ---------------------------------------------------------------- device calls

    /**
     * GET /device/info.
     */
    public static void getDeviceInfo(CallBackUtil<?> callBack) {
        getDevice(ID_DEVICE_INFO, "device/info", callBack);
    }

    /**
     * GET /device/exposure?action=add|reduce|restore.
     */
    public static void setExposure(String action, CallBackUtil<?> callBack) {
        getDevice(ID_EXPOSURE, "device/exposure", callBack, "action", action);
    }

    /**
     * GET /device/channel?id=..&value=channel; the camera accepts 1..13.
     */
    public static void setChannel(int id, int channel, CallBackUtil<?> callBack) {
        getDevice(id, "device/channel", callBack, "id", String.valueOf(id), "value", String.valueOf(channel));
    }

    /**
     * GET /device/resolution?id=..&value=WxH; the value must be one of the reported resolutions.
     */
    public static void setResolution(int id, String resolution, CallBackUtil<?> callBack) {
        getDevice(id, "device/resolution", callBack, "id", String.valueOf(id), "value", resolution);
    }

    /**
     * GET /device/wifi?id=..&name=..&password=..
     */
    public static void setWifiNameAndPassword(int id, String name, String password, CallBackUtil<?> callBack) {
        getDevice(id, "device/wifi", callBack, "id", String.valueOf(id), "name", name, "password", password);
    }

    // ---------------------------------------------------------------- server calls

    public static void login(String json, CallBackUtil<Integer> callBack) {
        postJson(ID_LOGIN, "/user/login", json, callBack);
    }

    public static void register(String json, CallBackUtil<Integer> callBack) {
        postJson(ID_REGISTER, "/user/register", json, callBack);
    }

    public static void forgetPassword(String json, CallBackUtil<Integer> callBack) {
        postJson(ID_FORGET_PASSWORD, "/user/forget_password", json, callBack);
    }

    public static void logout(String json, CallBackUtil<Integer> callBack) {
        postJson(ID_LOGOUT, "/user/logout", json, callBack);
    }

    public static void bindJPush(String json, CallBackUtil<Integer> callBack) {
        postJson(ID_BIND_JPUSH, "/user/bind_jpush", json, callBack);
    }

    public static void changePassword(String json, CallBackUtil<Integer> callBack) {
        postJson(ID_CHANGE_PASSWORD, "/user/change_password", json, callBack);
    }

    /**
     * POST /user/feedback: form-encoded params, or multipart when files (may be null) are given.
     */
    public static void feedback(Map<String, String> params, Map<String, File> files, CallBackUtil<Integer> callBack) {
        RequestBody body;
        if (files == null || files.isEmpty()) {
            FormBody.Builder builder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            body = builder.build();
        } else {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                builder.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
            body = builder.build();
        }
        post(ID_FEEDBACK, "/user/feedback", body, callBack);
    }

    // ---------------------------------------------------------------- plumbing

    /**
     * GET http://{cameraHost}:{cameraPort}/{path} with the given query name/value pairs.
     */
    private static void getDevice(int id, String path, CallBackUtil<?> callBack, String... query) {
        Request request;
        try {
            HttpUrl.Builder url = new HttpUrl.Builder()
                    .scheme("http")
                    .host(getCameraHost())
                    .port(getCameraPort())
                    .addPathSegments(path);
            for (int i = 0; i + 1 < query.length; i += 2) {
                url.addQueryParameter(query[i], query[i + 1]);
            }
            request = new Request.Builder().url(url.build()).get().build();
        } catch (IllegalArgumentException e) {
            callBack.handleFailure(id, null, e);
            return;
        }
        enqueue(id, request, callBack);
    }

    private static void postJson(int id, String path, String json, CallBackUtil<?> callBack) {
        RequestBody body = RequestBody.create(JSON, json == null ? "{}" : json);
        post(id, path, body, callBack);
    }

    private static void post(int id, String path, RequestBody body, CallBackUtil<?> callBack) {
        Request request;
        try {
            request = new Request.Builder().url(getServerUrl() + path).post(body).build();
        } catch (IllegalArgumentException e) {
            callBack.handleFailure(id, null, e);
            return;
        }
        enqueue(id, request, callBack);
    }

    /**
     * Runs the request on OkHttp's threads; the callback's own methods move the results to the
     * main thread. (A malformed address setting is reported to onFailure with a null Call.)
     */
    private static void enqueue(final int id, Request request, final CallBackUtil<?> callBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.handleFailure(id, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                callBack.handleResponse(id, call, response);
            }
        });
    }
}
