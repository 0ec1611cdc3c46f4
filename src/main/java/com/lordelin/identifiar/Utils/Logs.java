/*
 * Thin wrappers over android.util.Log that send debug and error messages, under a fixed tag unless
 * one is given, only while the compile-time DEBUG flag is true. The one-argument forms delegate to
 * the tagged ones.
 */
package com.lordelin.identifiar.Utils;

import android.util.Log;

/**
 * 日志工具，DEBUG为false时不输出
 */
public class Logs {

    private static final boolean DEBUG = true;     // 发布时改为false
    private static final String TAG = "identifiar";

    public static boolean isDebug() {
        return DEBUG;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (DEBUG) Log.e(tag, msg);
    }
}
