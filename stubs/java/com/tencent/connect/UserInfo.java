// 替身（stand-in）：代替 QQ 互联 SDK 的用户资料接口（com.tencent.connect.UserInfo）。不连接 QQ：
// 资料由登录凭据里的 openid 推导。
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    /**
     * 回调 {nickname, figureurl_qq_2}；未登录时回调 onError
     */
    public void getUserInfo(final IUiListener listener) {
        final boolean valid = mToken.isSessionValid();
        final JSONObject values = new JSONObject();
        if (valid) {
            String openId = mToken.getOpenId();
            try {
                // The profile is built here from the openid and appId, with no network call. The
                // SDK fetches the real nickname and avatar from the server.
                values.put("nickname", "QQ用户" + openId.substring(0, 6));
                values.put("figureurl_qq_2", "http://thirdqq.qlogo.cn/qqapp/" + mToken.getAppId() + "/" + openId + "/100");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onComplete(values);
                } else {
                    listener.onError(new UiError("no valid QQ session"));
                }
            }
        });
    }
}
