package com.ipotensic.baselib.okhttp;

import com.alibaba.fastjson.JSON;

/**
 * Reads members of a JSON object answer. Text that is not a JSON object throws.
 */
public class JsonParser {

    public static int getResultCode(String json) {
        return getIntValue(json, "result");
    }

    /**
     * The member as int; -1 when it is missing.
     */
    public static int getIntValue(String json, String key) {
        Integer value = JSON.parseObject(json).getInteger(key);
        return value == null ? -1 : value;
    }

    /**
     * The member as text (an object or array as its JSON); null when it is missing.
     */
    public static String getStringValue(String json, String key) {
        return JSON.parseObject(json).getString(key);
    }
}
