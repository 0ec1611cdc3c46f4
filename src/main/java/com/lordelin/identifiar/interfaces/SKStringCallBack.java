/*
 * Single-method callback that delivers a plain string result, such as a status or a message.
 */
package com.lordelin.identifiar.interfaces;

/**
 * 返回字符串结果（登录成功为"OK"，失败为服务器的msg）
 */
public interface SKStringCallBack {
    void getResult(String result);
}
