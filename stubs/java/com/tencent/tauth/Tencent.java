// 替身（stand-in）：代替未在仓库发布的 QQ 互联 SDK（com.tencent.tauth.Tencent）。不连接 QQ：
// 登录由 appId 推导出 openid/access_token，分享直接回调成功；结果都异步回到主线程。
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Tencent {
    /** QQ 登录凭据有效期：90 天（秒） */
    private static final long EXPIRES_IN = 90L * 24 * 3600;

    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return mToken.isSessionValid();
    }

    /**
     * 登录：回调 {openid, access_token, expires_in}，openid 由 appId 推导
     */
    public void login(Activity activity, String scope, IUiListener listener) {
        // No QQ app or web page opens here, and the same openid and token come from the appId
        // every time. The SDK returns them only after the user authorizes.
        String openId = md5Hex("openid:" + mToken.getAppId());
        JSONObject values = new JSONObject();
        try {
            values.put("openid", openId);
            values.put("access_token", md5Hex("access_token:" + openId));
            values.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, values);
    }

    public void logout(Context context) {
        mToken.setOpenId(null);
        mToken.setAccessToken(null, "0");
    }

    public void setOpenId(String openId) {
        mToken.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mToken.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return mToken;
    }

    /**
     * 分享到 QQ / QQ 空间（params 的 cflag 区分），回调成功 {ret: 0}
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        // Nothing is actually shared, and success is reported at once. The SDK launches QQ and
        // reports the result only when it returns.
        JSONObject values = new JSONObject();
        try {
            values.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, values);
    }

    /** 在主线程异步回调 onComplete，如同从 QQ 返回 */
    private static void complete(final IUiListener listener, final Object response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    /** 32 位大写十六进制 MD5 */
    private static String md5Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
