/*
 * Logs the user in against the server's login endpoint by one of several methods and saves the
 * returned identity. Each public entry point builds a parameter map and passes it to the private
 * login, which adds the type, posts the map through OkGoUtils and, on success, writes uid, token,
 * nickname, head_image and the login type into the SP_NAME_USER preferences. isLoginBySN reads
 * that stored type back, so getUserBean silently logs in again by serial only when nobody is
 * logged in or the last login was by serial. logout clears the whole preference file, which makes
 * isLoginBySN true again.
 */
package com.lordelin.identifiar.login;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lordelin.identifiar.Utils.Logs;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.beans.SKBean.UserBean;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.interfaces.SKStringCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录管理：设备序列号(sn)、手机验证码(tel)、QQ/微信(qq/wx)登录，用户信息保存在 SP_NAME_USER
 */
public class LoginManager {

    private static final String SP_NAME_USER = "SP_NAME_USER";
    /**
     * Written last on each successful login and read by isLoginBySN to decide whether a silent
     * serial login is allowed.
     */
    private static final String KEY_LOGIN_TYPE = "login_type";     // 登录方式
    private static final String TYPE_SN = "sn";

    /**
     * 未登录或以序列号登录时，用设备序列号登录（刷新token）
     */
    public static void getUserBean(Context context) {
        // Skipped after a tel, qq or wx login, so a silent serial login never overwrites that
        // account's stored uid and token.
        if (isLoginBySN()) {
            Map<String, String> map = new HashMap<>();
            map.put("sn", getSerial(context));
            // No callback is passed: a success is only saved, and a failure is only logged by the
            // default onFailCode.
            login(TYPE_SN, map, null);
        }
    }

    /**
     * 当前是否为序列号登录（未登录也算）
     */
    public static boolean isLoginBySN() {
        // A missing key returns the empty default, which counts as serial login, so a fresh
        // install or a logged-out user gets the silent serial login.
        String type = (String) SharedPreferencesUtil.getParam(SP_NAME_USER, KEY_LOGIN_TYPE, "");
        return TextUtils.isEmpty(type) || TYPE_SN.equals(type);
    }

    /**
     * 手机号 + 验证码登录，成功回调"OK"，失败回调服务器msg
     */
    public static void loginByTelCode(String type, String tel, String code, SKStringCallBack callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("tel", tel);
        map.put("code", code);
        login(type, map, callBack);
    }

    /**
     * QQ / 微信登录，成功回调"OK"，失败回调服务器msg
     */
    public static void loginByOAuth(String type, String openid, String nickname, String headImgUrl, SKStringCallBack callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("openid", openid);
        map.put("nickname", nickname);
        map.put("head_image", headImgUrl);
        login(type, map, callBack);
    }

    /**
     * 退出登录：清除保存的用户信息
     */
    public static void logout(Context context) {
        context.getSharedPreferences(SP_NAME_USER, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private static void login(final String type, final Map<String, String> params, final SKStringCallBack callBack) {
        // The type travels in the same map as the other fields. This changes the caller's map,
        // which is why each entry point builds a new one.
        params.put("type", type);
        OkGoUtils.postSkByOkGo("login", UserBean.class, new SKMapCallBack() {
            @Override
            public Map<String, String> getParams() {
                return params;
            }
        }, new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                // The cast matches UserBean.class, which was passed above as the parse target.
                UserBean.DataBean data = ((UserBean) baseBean).getData();
                SharedPreferencesUtil.setParam(SP_NAME_USER, "uid", data.getUid());
                SharedPreferencesUtil.setParam(SP_NAME_USER, "token", data.getToken());
                SharedPreferencesUtil.setParam(SP_NAME_USER, "nickname", data.getNickname());
                SharedPreferencesUtil.setParam(SP_NAME_USER, "head_image", data.getHead_image());
                // Saved after the identity fields; this is the value isLoginBySN later reads.
                SharedPreferencesUtil.setParam(SP_NAME_USER, KEY_LOGIN_TYPE, type);
                Logs.d("LoginManager", "登录成功：type = " + type + " , uid = " + data.getUid());
                // Callers compare against the literal "OK" to tell success apart from a server
                // message.
                if (callBack != null) callBack.getResult("OK");
            }

            @Override
            public void onFailCode(int code, String msg) {
                // Calling super keeps the default error log before the message is forwarded.
                super.onFailCode(code, msg);
                if (callBack != null) callBack.getResult(msg);
            }
        });
    }

    /**
     * 设备序列号，取不到时用 ANDROID_ID
     */
    private static String getSerial(Context context) {
        // Build.SERIAL is the starting value. On Android O and later, getSerial needs the
        // phone-state permission and throws SecurityException without it, which leaves the older
        // value in place.
        String sn = Build.SERIAL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                sn = Build.getSerial();
            } catch (SecurityException e) {
                Logs.e("LoginManager", "无权限读取序列号：" + e);
            }
        }
        // Falls back to ANDROID_ID when the serial is empty or equals the platform's UNKNOWN
        // marker. If ANDROID_ID is empty too, the original value is returned unchanged.
        if (TextUtils.isEmpty(sn) || Build.UNKNOWN.equals(sn)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) sn = androidId;
        }
        return sn;
    }
}
