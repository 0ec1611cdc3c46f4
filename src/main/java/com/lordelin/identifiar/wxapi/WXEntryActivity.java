/*
 * Receives WeChat SDK results for both login and share requests. onCreate and onNewIntent hand the
 * launching intent to IWXAPI.handleIntent, which reports back through onResp. A successful login
 * starts a chain: the auth code is exchanged for an openid and access token, those fetch the
 * user's nickname and avatar URL, and LoginManager.loginByOAuth then decides whether UserActivity
 * opens. Every login failure shows a toast and finishes through loginFail, and share results only
 * show a toast and finish. A static wx_instance points at the live activity until its onDestroy.
 */
package com.lordelin.identifiar.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.lordelin.identifiar.Utils.Logs;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.WXOpenIdBean;
import com.lordelin.identifiar.beans.WXUserInfoBean;
import com.lordelin.identifiar.interfaces.BeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.interfaces.SKStringCallBack;
import com.lordelin.identifiar.login.LoginManager;
import com.lordelin.identifiar.setting.UserActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private static final String TAG = "YLWANG_WX";
    /**
     * Assigned in onCreate and cleared in onDestroy only while it still points at that same
     * instance, so an older instance being destroyed does not wipe a newer one.
     */
    public static WXEntryActivity wx_instance; //存放activity
    public static final String WX_URL_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
    public static final String WX_URL_USER_INFO = "https://api.weixin.qq.com/sns/userinfo";
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        wx_instance = this;
        // The app is created and registered with the same id before handleIntent routes the result
        // to onResp.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(),this);
    }

    @Override
    public void onReq(BaseReq baseReq)
    {

    }

    @Override
    public void onResp(BaseResp baseResp)
    {
        // Auth responses go through the login flow; share responses only report their outcome.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
        {
            Logs.d(TAG, "onResp方法被执行2" + "错误码 = " + baseResp.errCode);

            switch (baseResp.errCode)
            {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Utils.showToast(getApplicationContext(), "登录拒绝");
                    Logs.d(TAG, "ERR_AUTH_DENIED");
                    finish();

                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Utils.showToast(getApplicationContext(), "登录取消");
                    Logs.d(TAG, "ERR_USER_CANCEL");
                    finish();

                    break;
                case BaseResp.ErrCode.ERR_OK:
                    // Only a SendAuth.Resp carries the one-time code that starts the token
                    // exchange.
                    if (baseResp instanceof SendAuth.Resp)
                    {
                        SendAuth.Resp newResp = (SendAuth.Resp) baseResp;
                        String code = newResp.code;
                        getWXOpenId(code);

                    }
                    break;
                // Any other error code is reported as a failed login, and the activity closes.
                default:
                    loginFail("登录失败");
                    break;
            }
        }
        else if(baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX)
        {
            switch(baseResp.errCode)
            {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Utils.showToast(getApplicationContext(),"分享拒绝");
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Utils.showToast(getApplicationContext(),"操作取消");
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    Utils.showToast(getApplicationContext(),"分享成功");
                    finish();
                    break;
                default:
                    Utils.showToast(getApplicationContext(),"分享失败");
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        // setIntent makes later getIntent calls return this new intent before it is dispatched the
        // same way as in onCreate.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * The first step of the login chain posts the auth code from SendAuth.Resp to the access-token
     * endpoint. A successful reply passes its openid and token straight to getUserInfo.
     */
    public void getWXOpenId(final String code)
    {
        OkGoUtils.postByOkGo(WXOpenIdBean.class, WX_URL_ACCESS_TOKEN, new SKMapCallBack()
        {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> map = new HashMap<>();
                map.put("appid", "YOUR_WECHAT_APP_ID");
                map.put("secret", "YOUR_WX_APP_SECRET");
                map.put("code", code);
                // authorization_code is the OAuth2 grant type for exchanging a one-time code for a
                // token.
                map.put("grant_type", "authorization_code");
                return map;
            }
        }, new BeanCallBack()
        {
            @Override
            public void onSuccess(Object t)
            {
                WXOpenIdBean openIdBean = (WXOpenIdBean) t;
                String openid = openIdBean.getOpenid();
                String access_token = openIdBean.getAccess_token();
                getUserInfo(openid, access_token);

            }

            @Override
            public void onError(Exception e)
            {
                loginFail("微信授权登录失败");
            }
        });


    }

    /**
     * The second step posts the openid and access token from getWXOpenId to the user-info
     * endpoint. It then registers the user locally with the returned nickname and avatar URL.
     */
    private void getUserInfo(final String openId, final String accessToken)
    {
        OkGoUtils.postByOkGo(WXUserInfoBean.class, WX_URL_USER_INFO, new SKMapCallBack()
        {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> map = new HashMap<>();
                map.put("access_token", accessToken);
                map.put("openid", openId);
                return map;
            }
        }, new BeanCallBack()
        {
            @Override
            public void onSuccess(Object t)
            {
                WXUserInfoBean wxUserInfoBean = (WXUserInfoBean) t;
                String nickName = wxUserInfoBean.getNickname();
                String iconUrl = wxUserInfoBean.getHeadimgurl();
                Utils.showToast(WXEntryActivity.this, "微信授权登录成功");
                // The result string "OK" means success. Any other value is passed to loginFail and
                // shown to the user as the message.
                LoginManager.loginByOAuth("wx", openId, nickName, iconUrl, new SKStringCallBack()
                {
                    @Override
                    public void getResult(String result)
                    {
                        if("OK".equals(result))
                        {

                            // UserActivity is started before finish, so the user lands there once
                            // this activity closes.
                            startActivity(new Intent(WXEntryActivity.this,UserActivity.class));
                            finish();
                        }
                        else
                        {
                            loginFail(result);
                        }
                    }
                });

            }

            @Override
            public void onError(Exception e)
            {
                loginFail("微信授权登录失败");
            }
        });
    }

    /**
     * 登录没有成功：提示后关闭
     */
    private void loginFail(String msg)
    {
        // The application context is used because finish follows at once, and the toast must not
        // depend on this closing activity.
        Utils.showToast(getApplicationContext(), msg);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (wx_instance == this)
        {
            wx_instance = null;
        }
    }


}
