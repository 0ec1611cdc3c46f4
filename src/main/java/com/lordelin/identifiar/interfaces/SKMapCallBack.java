/*
 * Single-method source of request parameters, handed to the request helper as an object.
 */
package com.lordelin.identifiar.interfaces;

import java.util.Map;

/**
 * 提供请求参数
 */
public interface SKMapCallBack {
    Map<String, String> getParams();
}
