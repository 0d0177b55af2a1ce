/*
 * Holds the login token that SPHelper stores as JSON; fastjson maps its fields through the getters
 * and setters, and isTokenValid decides whether the token can still be used.
 */
package com.ipotensic.baselib;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Login token as the account server returns it in "data"; a fastjson bean.
 */
public class Token {
    private int id;
    private String token;
    private String avatar;
    private long expireTime; // epoch ms; 0 = never expires

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Left out of serialisation so the computed validity is not written into the stored JSON.
     */
    @JSONField(serialize = false)
    public boolean isTokenValid() {
        // An empty or null token is never valid, whatever its expiry.
        return token != null && !token.isEmpty()
                && (expireTime == 0 || expireTime > System.currentTimeMillis());
    }
}
