/*
 * Builds the registration body for RequestClient.register in the constructor, and unlike
 * JPushBindData it sends platform as a string. Empty strings stay in the JSON as "", so the test's
 * blank nickname and mobile are still sent.
 */
package com.ipotensic.baselib.okhttp.data;

import com.alibaba.fastjson.JSONObject;

/**
 * Body of /user/register: {"email","password","nickname","countryCode","mobile","platform"}, all strings.
 */
public class RegisterData {
    private final JSONObject json = new JSONObject();

    public RegisterData(String email, String password, String nickname, String countryCode, String mobile,
                        String platform) {
        json.put("email", email);
        json.put("password", password);
        json.put("nickname", nickname);
        json.put("countryCode", countryCode);
        json.put("mobile", mobile);
        json.put("platform", platform);
    }

    public String getJsonString() {
        return json.toJSONString();
    }
}
