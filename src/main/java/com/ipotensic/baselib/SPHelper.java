package com.ipotensic.baselib;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.ipotensic.baselib.utils.DDLog;

/**
 * SharedPreferences store, given the application context by init at app start. Before init the
 * getters return their defaults and the setters do nothing.
 */
public class SPHelper {
    private static final String SP_NAME = "idepstech_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_JPUSH_BIND = "jpush_bind";

    private static volatile SPHelper instance;

    private volatile SharedPreferences sp;

    private SPHelper() {
    }

    public static SPHelper getInstance() {
        if (instance == null) {
            synchronized (SPHelper.class) {
                if (instance == null) {
                    instance = new SPHelper();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the token as JSON; null removes it.
     */
    public void setToken(Token token) {
        if (token == null) {
            clearToken();
        } else {
            putString(KEY_TOKEN, JSON.toJSONString(token));
        }
    }

    /**
     * The stored token, or null when none is stored or it cannot be read.
     */
    public Token getToken() {
        String json = getString(KEY_TOKEN, null);
        if (json == null) {
            return null;
        }
        try {
            return JSON.parseObject(json, Token.class);
        } catch (Exception e) {
            DDLog.e("读取token失败:" + e.getMessage());
            return null;
        }
    }

    public void clearToken() {
        if (sp != null) {
            sp.edit().remove(KEY_TOKEN).apply();
        }
    }

    public void setJPushBind(boolean isBind) {
        putBoolean(KEY_JPUSH_BIND, isBind);
    }

    public String getString(String key, String def) {
        return sp != null ? sp.getString(key, def) : def;
    }

    public void putString(String key, String value) {
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    public boolean getBoolean(String key, boolean def) {
        return sp != null ? sp.getBoolean(key, def) : def;
    }

    public void putBoolean(String key, boolean value) {
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }
}
