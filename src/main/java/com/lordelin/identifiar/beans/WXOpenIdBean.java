/*
 * Plain holder for an open id and an access token from an authorisation response, with one getter
 * and setter each and no validation.
 */
package com.lordelin.identifiar.beans;

/**
 * 微信 oauth2/access_token 返回
 */
public class WXOpenIdBean {

    private String openid;
    private String access_token;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
}
