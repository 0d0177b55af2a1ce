/*
 * Wraps the app's private preferences file for the login token and boolean flags. init must run
 * before any other method, since each of them uses sp. The token is written as fastjson text and
 * parsed back on read.
 */
package com.ipotensic.baselib;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

/**
 * SharedPreferences store, given the application context by init at app start; the token is kept
 * as JSON.
 */
public class SPHelper {
    private static final SPHelper instance = new SPHelper();
    private SharedPreferences sp;

    public static SPHelper getInstance() {
        return instance;
    }

    public void init(Context context) {
        sp = context.getSharedPreferences("idepstech_prefs", Context.MODE_PRIVATE);
    }

    public void setToken(Token token) {
        // apply writes to disk in the background, but a getToken right after already sees the new
        // value in memory.
        sp.edit().putString("token", JSON.toJSONString(token)).apply();
    }

    /**
     * The stored token, or null.
     */
    public Token getToken() {
        return JSON.parseObject(sp.getString("token", null), Token.class);
    }

    public void clearToken() {
        sp.edit().remove("token").apply();
    }

    public void setJPushBind(boolean isBind) {
        // Stored under jpush_bind and read back through getBoolean with that key.
        putBoolean("jpush_bind", isBind);
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
}
