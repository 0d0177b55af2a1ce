/*
 * Holds the login request body with email and password as JSON strings; getJsonString serializes
 * it for RequestClient.login.
 */
package com.ipotensic.baselib.okhttp.data;

import com.alibaba.fastjson.JSONObject;

/**
 * Body of /user/login: {"email","password"}.
 */
public class LoginData {
    private final JSONObject json = new JSONObject();

    public LoginData(String email, String password) {
        json.put("email", email);
        json.put("password", password);
    }

    public String getJsonString() {
        return json.toJSONString();
    }
}
