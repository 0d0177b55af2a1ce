/*
 * Holds the forget-password request body, a JSON object with only the email, serialized anew by
 * each getJsonString call.
 */
package com.ipotensic.baselib.okhttp.data;

import com.alibaba.fastjson.JSONObject;

/**
 * Body of /user/forget_password: {"email"}.
 */
public class ForgetPasswordData {
    private final JSONObject json = new JSONObject();

    public ForgetPasswordData(String email) {
        json.put("email", email);
    }

    public String getJsonString() {
        return json.toJSONString();
    }
}
