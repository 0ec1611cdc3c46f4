/*
 * Common part of a server response, a status code and a message; response types such as UserBean
 * extend it with a data payload.
 */
package com.lordelin.identifiar.beans.SKBean;

/**
 * 服务器返回的公共部分：code为0表示成功，msg为说明
 */
public class BaseBean {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
