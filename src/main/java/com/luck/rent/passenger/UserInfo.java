/*
 * Holds the user's identifiers, account and token as plain string properties; fastjson reads and
 * writes them through these getters and setters, so renaming one changes the stored JSON key.
 */
package com.luck.rent.passenger;

/**
 * 登录用户，由服务器返回的 data 解析而来，并以 JSON 形式保存在 DdPreference 中
 */
public class UserInfo {

    private String uid;
    private String userid;
    private String account;
    /**
     * ModelHelper treats a non-empty token as logged in; logOff sets it to null and keeps the
     * rest.
     */
    private String token;
    private String loginType;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }
}
