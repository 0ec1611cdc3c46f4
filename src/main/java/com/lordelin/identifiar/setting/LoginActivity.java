/*
 * Signs the user in by phone number and SMS code, or through QQ or WeChat authorization. Two
 * shared flags, isPhoneOK and isCodeOK, set by the input watchers, decide when the get-code and
 * login buttons are enabled; requesting a code starts a 60-second countdown that blocks resending.
 * Phone login goes through LoginManager.loginByTelCode, while QQ login runs in stages: the login
 * listener stores the openid and token, the user info request hands its response to a Handler, and
 * that Handler calls LoginManager.loginByOAuth. Either route opens UserActivity and closes this
 * screen when the result is "OK".
 */
package com.lordelin.identifiar.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.Logs;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SelectorFactory;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.QQOpenIdBean;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.interfaces.SKStringCallBack;
import com.lordelin.identifiar.login.LoginManager;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
     登录Activity
 */
public class LoginActivity extends BaseActivity {
    private ImageView iv_back, iv_user_icon;
    private TextInputLayout layout_phone, layout_auth_code;
    private TextView tv_app_agreement, tv_getCode, tv_login;
    private TextInputEditText et_phone, et_auth_code;
    private LinearLayout ll_oauth_items;
    private String phoneNum = "";
    /**
     * Created in doBusiness and cancelled in onDestroy; started only after the server accepts a
     * code request.
     */
    private TimeCount time;// 倒计时

    /**
     * Shared by both input watchers so that an edit in one field can enable login from the state
     * of the other.
     */
    private boolean isPhoneOK, isCodeOK;//电话号码和授权码是否输入完毕

    private static final String TAG_WECHAT = "WECHAT";//跟微信相关的全局TAG
    private static final String WEIXIN_SCOPE = "snsapi_userinfo";//微信登陆scope
    private static final String WEIXIN_STATE = "login_state";//微信登陆state

    public static final int QQ_USER_INFO = 3;//表示该消息是QQ用户资料返回的Handler
    private IWXAPI api;
    private SendAuth.Req req;
    private Tencent mTencent;
    private BaseActivity mActivity;
    private IUiListener loginListener;
    private UserInfo mInfo;
    /**
     * Set only by BaseUiListener.onComplete after a QQ login; the Handler does not go on while it
     * is empty.
     */
    private String QQ_openID;
    @Override
    public void initParams(Bundle params) {
        // The Tencent instance is created here, before any click can reach loginByQQ; mActivity is
        // used for the installed-client checks.
        mActivity = this;
        initOAuth();
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_login;
    }

    @Override
    public void initView(View view) {
        iv_back = f(R.id.iv_login_back);
        iv_user_icon = f(R.id.iv_login_user_icon);
        layout_phone = f(R.id.til_phone);
        layout_auth_code = f(R.id.til_auth_code);
        tv_app_agreement = f(R.id.tv_app_agreement);
        ll_oauth_items = f(R.id.ll_oauth_items);
        tv_login = f(R.id.tv_login_login);
        et_phone = f(R.id.et_phone);
        et_auth_code = f(R.id.et_auth_code);
        tv_getCode = f(R.id.tv_login_get_code);
        bindListener();
        // Loads the avatar stored under "head_image" in the user preferences into the icon.
        String headImgUrl = (String) SharedPreferencesUtil
                .getParam("SP_NAME_USER", "head_image", "");
        Glide.with(this).load(headImgUrl).into(iv_user_icon);
    }

    private void bindListener() {
        iv_back.setOnClickListener(this);
        // Every child of the OAuth row gets the same click listener, and widgetClick tells the QQ
        // and WeChat icons apart by view id.
        int len = ll_oauth_items.getChildCount();
        for (int i = 0; i < len; i++) {
            View childView = ll_oauth_items.getChildAt(i);
            childView.setOnClickListener(this);
        }
        tv_login.setOnClickListener(this);
        et_phone.addTextChangedListener(new InputTextWatcher(et_phone, layout_phone));
        et_auth_code.addTextChangedListener(new InputTextWatcher(et_auth_code, layout_auth_code));
        tv_getCode.setOnClickListener(this);
        tv_app_agreement.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        // 60000 ms in total with a tick every 1000 ms, so the get-code button counts down once per
        // second for one minute.
        time = new TimeCount(60000, 1000);
        tv_login.setEnabled(false);
        tv_login.setTextColor(SelectorFactory.newColorSelector()
                .setDefaultColor(Color.WHITE)
                .setDisabledColor(Color.parseColor("#66ffffff"))
                .create());

        // Both buttons start disabled; the input watchers enable them once the phone number, and
        // for login also the code, pass their checks.
        tv_getCode.setEnabled(false);
        tv_getCode.setTextColor(SelectorFactory.newColorSelector()
                .setDisabledColor(ContextCompat.getColor(this, R.color.disable_grey))
                .setDefaultColor(ContextCompat.getColor(this, R.color.main_yellow))
                .create());
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.iv_login_back:
                // 返回
                finish();
                break;
            case R.id.tv_login_get_code:
                // 获取验证码
                phoneNum = layout_phone.getEditText().getText().toString();
                getAuthCode(phoneNum);
                break;
            case R.id.tv_app_agreement:
                // 用户协议
                startActivity(UserAgreementActivity.class);
                break;
            case R.id.iv_login_wechat:
                // 微信授权
                loginByWeChat();
                break;
            case R.id.iv_login_qq:
                // QQ
                loginByQQ();
                break;
            case R.id.tv_login_login:
                // 登录
                phoneNum = layout_phone.getEditText().getText().toString();
                String authCode = layout_auth_code.getEditText().getText().toString();
                loginByCode(phoneNum, authCode);
                break;
        }
    }

    /**
        手机号登录
     */
    private void loginByCode(String phoneNum, String authCode) {
        // The "tel" type is sent with the number and code, and the answer comes back as a single
        // result string.
        LoginManager.loginByTelCode("tel", phoneNum, authCode, new SKStringCallBack() {
            @Override
            public void getResult(String result) {
                // LoginManager reports success as the string "OK"; any other string is shown after
                // "Error: ".
                if ("OK".equals(result)){
                    // 登录成功跳转用户界面
                    startActivity(UserActivity.class);
                    finish();
                }else {
                    Utils.showToast(LoginActivity.this,"Error: " + result);
                }
            }
        });
    }

    /**
     * 获取验证码
     */
    private void getAuthCode(String phoneNum) {
        // Posts the phone number as "tel" to the "get_code" endpoint.
        OkGoUtils.postSkByOkGo("get_code", BaseBean.class,
                new SKMapCallBack() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("tel",phoneNum);
                return map;
            }
        }, new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                // 成功
                Utils.showToast(LoginActivity.this,"验证码已发送至您手机");
                // The countdown starts only on success, so a failed request leaves the button
                // usable for an immediate retry.
                time.start();
            }

            @Override
            public void onFailCode(int code, String msg) {
                super.onFailCode(code, msg);
                Utils.showToast(LoginActivity.this, msg);
            }
        });
    }

    /**
     * 初始化oauth 认证sdk
     */
    private void initOAuth() {
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
    }

    /**
     * QQ登录
     */
    private void loginByQQ() {
        // Checks that the QQ app package is installed before any SDK call, and otherwise only
        // tells the user to install it.
        if (!Utils.isAuthClientAvailable(mActivity, "com.tencent.mobileqq")){
            Utils.showToast( this, "您尚未安装QQ，请先下载安装");
        }else {
            // 登录
            if (!mTencent.isSessionValid()) {
                // Without a valid session the SDK login runs first, and the profile request
                // follows from doComplete once the openid and token are stored.
                loginListener = new BaseUiListener() {
                    @Override
                    protected void doComplete(JSONObject values) {
                        // 获取用户头像昵称
                        updateUserInfo();
                    }
                };
                // Requests the "all" scope with loginListener, whose doComplete continues the
                // chain.
                mTencent.login(this, "all", loginListener);
            } else {
                // 注销
                mTencent.logout(this);
                // 获取用户头像昵称
                updateUserInfo();
            }
        }

    }

    /**
     * 获取qq用户资料
     */
    private void updateUserInfo() {
        // Does nothing unless the Tencent instance has a valid session, since UserInfo is built
        // from its QQ token.
        if (mTencent != null && mTencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {
                @Override
                public void onError(UiError e) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onComplete(final Object response) {
                    // The response goes through the Handler, which was created with this activity
                    // on the main thread, so the login call and the screen changes run on that
                    // thread.
                    Message msg = Message.obtain();
                    msg.obj = response;
                    msg.what = QQ_USER_INFO;
                    handler.sendMessage(msg);
                }
            };
            mInfo = new UserInfo(this, mTencent.getQQToken());
            // The profile arrives in the anonymous listener's onComplete; its errors and cancels
            // are ignored.
            mInfo.getUserInfo(listener);
        }
    }

    /**
     * 处理收到的消息
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case QQ_USER_INFO:
                    // 执行第三方登录
                    JSONObject response = (JSONObject) msg.obj;
                    // Goes on only when the profile has a nickname and an openid is known;
                    // otherwise the message is dropped without telling the user. figureurl_qq_2
                    // supplies the avatar URL sent with the nickname.
                    if (response.has("nickname") && !TextUtils.isEmpty(QQ_openID)) {
                        try {
                            String nick_name = response.getString("nickname");
                            String head_img_url = response.getString("figureurl_qq_2");
                            // The QQ openid, nickname and avatar URL go to LoginManager with the
                            // "qq" type.
                            LoginManager.loginByOAuth("qq", QQ_openID, nick_name, head_img_url, new SKStringCallBack() {
                                @Override
                                public void getResult(String result) {
                                    // A result other than "OK" is shown to the user, as for the
                                    // phone login.
                                    if ("OK".equals(result)){
                                        // 登录成功跳转用户界面
                                        startActivity(new Intent(LoginActivity.this, UserActivity.class));
                                        finish();
                                    }else {
                                        Utils.showToast(LoginActivity.this,"Error: " + result);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 自定义QQ登录回调函数
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            // Parses the SDK's login response with Gson into openid, access token and expiry, and
            // sets them on the Tencent instance, which the later profile request needs.
            try {
                Gson gson = new Gson();    // 通过Google Gson Json格式与对象的转换
                QQOpenIdBean qqOpenIdBean = gson.fromJson(String.valueOf(response), QQOpenIdBean.class);
                QQ_openID = qqOpenIdBean.getOpenid();
                String qqToken = qqOpenIdBean.getAccess_token();
                String expires = qqOpenIdBean.getExpires_in() + "";
                mTencent.setOpenId(QQ_openID);
                mTencent.setAccessToken(qqToken, expires);
                Logs.d("+++", "onComplete");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the try block whether or not parsing succeeded; the cast expects the SDK
            // to deliver a JSONObject.
            doComplete((JSONObject) response);
        }

        /**
         * Hook for subclasses, called after the session fields are set; loginByQQ overrides it to
         * fetch the profile.
         */
        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            // Errors and cancels are only logged, so the screen stays as it was.
            Logs.d("+++", "onError: " + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Logs.d("+++", "onCancel: ");
        }
    }

    /**
     * 微信认证
     */
    private void loginByWeChat() {
        if (!Utils.isAuthClientAvailable(mActivity, "com.tencent.mm")){
            Utils.showToast( this, "您尚未安装微信，请先下载安装");
        }else {
            // The WeChat API object is created and registered on the first WeChat click and reused
            // afterwards.
            if (api == null) {
                // 通过WXAPIFactory工厂，获取IWXAPI的实例
                api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
                // 将应用的appId注册到微信
                api.registerApp("YOUR_WECHAT_APP_ID");
            }
            req = new SendAuth.Req();
            // 授权作用域
            req.scope = WEIXIN_SCOPE;
            // 用于保持请求和回调的状态，授权请求后原样带回给第三方
            req.state = WEIXIN_STATE;
            // sendReq only reports whether WeChat was opened; this method logs that flag and
            // handles no login result.
            boolean isEnableOAuth = api.sendReq(req);
            Log.d("```", "向微信发送请求后，是否拉起成功：" + isEnableOAuth);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown would go on ticking on this closed screen.
        time.cancel();
    }

    /**
     * 定义一个倒计时的内部类
     */
    private final class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Restores the label and re-enables the button when the minute ends.
            tv_getCode.setText("获取验证码");
            tv_getCode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Kept disabled on every tick, because the phone watcher may enable it while the
            // countdown runs.
            tv_getCode.setEnabled(false);
            // Whole seconds left, truncated, e.g. 42500 ms shows "42s后重发".
            tv_getCode.setText(millisUntilFinished / 1000 + "s后重发");
        }
    }

    /**
     * 登录输入框检验
     */
    private final class InputTextWatcher implements TextWatcher {
        /**
         * The field this watcher listens to; its id picks the validation branch in onTextChanged.
         */
        private EditText editText;
        private TextInputLayout textInputLayout;

        public InputTextWatcher(EditText editText, TextInputLayout textInputLayout) {
            this.editText = editText;
            this.textInputLayout = textInputLayout;
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String text = s.toString();
            tv_login.setEnabled(false);// 只要文字发生变化就使按钮不可用
            switch (editText.getId()) {
                case R.id.et_phone:
                    // Any phone edit clears isPhoneOK and disables get-code until the new text is
                    // checked.
                    tv_getCode.setEnabled(false);
                    isPhoneOK = false;
                    // Fewer than 11 characters counts as still typing and shows no error; at 11 or
                    // more the number must pass Utils.isMobileNum.
                    if (text.length() < 11) {
                        textInputLayout.setError(null);
                        textInputLayout.setErrorEnabled(false);
                    } else if (!Utils.isMobileNum(text)) {
                        textInputLayout.setError("请填写正确的手机号码!");
                    } else {
                        isPhoneOK = true;
                        textInputLayout.setError(null);
                        textInputLayout.setErrorEnabled(false);
                        tv_getCode.setEnabled(true);// 手机号码正确时才可使用
                        // Login is enabled only if the code field is already valid, e.g. when the
                        // code was typed first and the phone finished second.
                        if (isCodeOK) {
                            tv_login.setEnabled(true);
                        }
                    }
                    break;
                case R.id.et_auth_code:
                    // Any code edit clears isCodeOK first, so a code that leaves the valid length
                    // also blocks login.
                    isCodeOK = false;
                    int len = text.length();
                    // The code must be exactly 5 characters; shorter shows no error yet, longer
                    // shows one, and exactly 5 clears it.
                    if (len < 5) {
                        textInputLayout.setError(null);
                        textInputLayout.setErrorEnabled(false);
                    } else if (len > 5) {
                        textInputLayout.setError("请输入5位正确验证码!");
                    } else {
                        isCodeOK = true;
                        textInputLayout.setError(null);
                        textInputLayout.setErrorEnabled(false);
                        if (isPhoneOK && isCodeOK) {
                            tv_login.setEnabled(true);
                        }
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
