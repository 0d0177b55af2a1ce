package com.ipotensic.baselib.okhttp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads members of a JSON object answer. Text that is not a JSON object throws.
 */
public class JsonParser {

    /**
     * The int "result" member; -1 when it is missing.
     */
    public static int getResultCode(String json) {
        return getIntValue(json, "result");
    }

    /**
     * The member as int; -1 when it is missing.
     */
    public static int getIntValue(String json, String key) {
        JSONObject object = parse(json);
        if (!object.containsKey(key) || object.get(key) == null) {
            return -1;
        }
        return object.getIntValue(key);
    }

    /**
     * The member as text: a string as is, anything else (object, array, number) as its JSON;
     * null when it is missing.
     */
    public static String getStringValue(String json, String key) {
        Object value = parse(json).get(key);
        if (value == null) {
            return null;
        }
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }

    private static JSONObject parse(String json) {
        JSONObject object = JSON.parseObject(json);
        if (object == null) {
            throw new JSONException("not a json object: " + json);
        }
        return object;
    }
}
