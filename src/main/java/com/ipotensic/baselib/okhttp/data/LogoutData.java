/*
 * Holds the logout body, with uid as a JSON number and token as a string, serialized by
 * getJsonString for RequestClient.logout.
 */
package com.ipotensic.baselib.okhttp.data;

import com.alibaba.fastjson.JSONObject;

/**
 * Body of /user/logout: {"uid","token"}.
 */
public class LogoutData {
    private final JSONObject json = new JSONObject();

    public LogoutData(int uid, String token) {
        json.put("uid", uid);
        json.put("token", token);
    }

    public String getJsonString() {
        return json.toJSONString();
    }
}
