/*
 * Reads and writes single values in a named, private preferences file reached through the global
 * application, choosing the typed getter or putter from the runtime type of the value or default
 * passed in. SmartApplication.onCreate must have run first, since getApplication returns the field
 * it sets.
 */
package com.lordelin.identifiar.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordelin.identifiar.application.SmartApplication;

/**
 * SharedPreferences 工具：按默认值 / 保存值的类型读写 String、Integer、Boolean、Float、Long
 */
public class SharedPreferencesUtil {

    private static SharedPreferences getSp(String spName) {
        return SmartApplication.getApplication().getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static void setParam(String spName, String key, Object object) {
        // Values of any other type, null included, are not stored, although apply still runs on
        // the empty edit. apply writes asynchronously.
        SharedPreferences.Editor editor = getSp(spName).edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        }
        editor.apply();
    }

    /**
     * 返回值类型与默认值相同
     */
    public static Object getParam(String spName, String key, Object defaultObject) {
        // Callers cast the result to the default's type. If the key holds a value of another type,
        // the typed getter throws ClassCastException.
        SharedPreferences sp = getSp(spName);
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default or an unsupported type returns null without reading.
        return null;
    }
}
