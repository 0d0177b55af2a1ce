/*
 * Fills a JSON object with the push-binding fields in the constructor, with uid and platform as
 * numbers and the rest as strings; getJsonString serializes it on each call for
 * RequestClient.bindJPush.
 */
package com.ipotensic.baselib.okhttp.data;

import com.alibaba.fastjson.JSONObject;

/**
 * Body of /user/bind_jpush: {"uid","token","platform","appName","appVersion","registrationId"}.
 * A null appVersion is left out.
 */
public class JPushBindData {
    private final JSONObject json = new JSONObject();

    public JPushBindData(int uid, String token, int platform, String appName, String appVersion,
                         String registrationId) {
        json.put("uid", uid);
        json.put("token", token);
        json.put("platform", platform);
        json.put("appName", appName);
        json.put("appVersion", appVersion);
        json.put("registrationId", registrationId);
    }

    public String getJsonString() {
        return json.toJSONString();
    }
}
