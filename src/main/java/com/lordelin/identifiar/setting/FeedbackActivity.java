/*
 * Lets the user write feedback of up to 300 characters and post it to the server's "opinion"
 * endpoint. A text watcher keeps a live character count, caches the text in et_text and enables
 * the commit button only for non-empty text within the limit, while doBusiness starts the button
 * disabled. Clicking commit posts et_text with the user's uid and token, read from the
 * "SP_NAME_USER" preferences, and the screen closes when the server answers with code 0.
 */
package com.lordelin.identifiar.setting;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SelectorFactory;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {
    private TextView tv_commit;
    private ImageView iv_back;
    private EditText et;
    private TextView tv_count;
    /**
     * Latest editor text, refreshed in afterTextChanged; the commit click sends this value rather
     * than reading the editor again.
     */
    private String et_text;
    /**
     * Together with uid, filled from preferences the first time a request needs them and then kept
     * for later requests from this screen.
     */
    private String token;
    private String uid;
    @Override
    public void initParams(Bundle params) {

    }

    @Override
    public int bindLayout() {
        return R.layout.activity_feedback;
    }

    @Override
    public void initView(View view) {
        iv_back = f(R.id.iv_feedback_back);
        tv_commit = f(R.id.tv_feedback_commit);
        et = findViewById(R.id.et_set_feedback);
        tv_count = findViewById(R.id.tv_set_feedback_count);
        bindListener();
    }

    private void bindListener() {
        iv_back.setOnClickListener(this);
        tv_commit.setOnClickListener(this);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Runs on every edit, so the counter tracks the current length, e.g. 12 characters
                // show as "12/300".
                tv_count.setText(s.length()+"/300");
            }
            @Override
            public void afterTextChanged(Editable s) {
                et_text = et.getText().toString();
                // Empty text and text over 300 characters both leave the button disabled, so a
                // commit click carries between 1 and 300 characters.
                if (!"".equals(et_text) && et_text.length() <= 300 ){
                    tv_commit.setEnabled(true);
                }else {
                    tv_commit.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void doBusiness(Context mContext) {
        // The button starts disabled because the watcher only runs once the text changes; the
        // color selector gives it a separate text color while disabled.
        tv_commit.setEnabled(false);
        tv_commit.setTextColor(SelectorFactory.newColorSelector()
                .setDefaultColor(Color.WHITE)
                .setDisabledColor(Color.parseColor("#66ffffff"))
                .create());
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()){
            case R.id.iv_feedback_back:
                finish();
                break;
            case R.id.tv_feedback_commit:
                // 提交意见请求
                commitOpinion(et_text);
                break;
        }
    }

    /**
        提交意见请求
     */
    private void commitOpinion(final String content) {
        OkGoUtils.postSkByOkGo("opinion", BaseBean.class, new SKMapCallBack() {
            @Override
            public Map<String, String> getParams() {
                // 空值判断
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)){
                    // Both values are reloaded when either one is missing, so the pair sent comes
                    // from the same stored login.
                    token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER","token","");
                    uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER","uid", "");
                }
                Map<String,String> map = new HashMap<>();
                map.put("uid",uid);
                map.put("token",token);
                map.put("content",content);
                return map;
            }
        },new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                // Code 0 means accepted: the user sees a confirmation and the screen closes; any
                // other code shows the server's message and keeps the text for another try.
                if (baseBean.getCode() == 0){
                    // 提交成功
                    Utils.showToast(FeedbackActivity.this,"提交成功");
                    finish();
                }else {
                    Utils.showToast(FeedbackActivity.this,baseBean.getMsg());
                }
            }

            @Override
            public void onFailCode(int code, String msg) {
                // 非0的code由OkGoUtils交到这里，不进onSuccess
                super.onFailCode(code, msg);
                Utils.showToast(FeedbackActivity.this, msg);
            }
        });
    }
}
