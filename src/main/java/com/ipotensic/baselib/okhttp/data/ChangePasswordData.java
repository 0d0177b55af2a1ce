/*
 * Builds the change-password request body once in the constructor, with uid as a JSON number and
 * the other three fields as strings; getJsonString serializes it again on every call.
 */
package com.ipotensic.baselib.okhttp.data;

import com.alibaba.fastjson.JSONObject;

/**
 * Body of /user/change_password: {"uid","token","oldPassword","newPassword"}.
 */
public class ChangePasswordData {
    private final JSONObject json = new JSONObject();

    public ChangePasswordData(int uid, String token, String oldPassword, String newPassword) {
        json.put("uid", uid);
        json.put("token", token);
        json.put("oldPassword", oldPassword);
        json.put("newPassword", newPassword);
    }

    public String getJsonString() {
        return json.toJSONString();
    }
}
