/*
 * Static text page with a back button. initView binds the title and body views, doBusiness fills
 * them through setPage, and subclasses such as AboutUsActivity override doBusiness to show other
 * text in the same layout.
 */
package com.lordelin.identifiar.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;

/**
 * 用户协议（关于我们也用这个页面，换标题和正文）
 */
public class UserAgreementActivity extends BaseActivity {
    private TextView tv_back;
    private TextView tv_title;
    private TextView tv_text;

    /**
     * No launch extras are read; the page content is set in code.
     */
    @Override
    public void initParams(Bundle params) {

    }

    @Override
    public int bindLayout() {
        return R.layout.activity_user_agreement;
    }

    @Override
    public void initView(View view) {
        tv_back = f(R.id.tv_agreement_back);
        tv_title = f(R.id.tv_agreement_title);
        tv_text = f(R.id.tv_agreement_text);
        tv_back.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        setPage("用户协议", getString(R.string.app_name) + "用户协议\n\n"
                + "1. 用户使用本应用拍摄或选择的图片会上传至服务器用于识别，识别记录保存在您的账号下，您可以随时删除。\n\n"
                + "2. 本应用需要使用相机、存储、网络及设备信息权限，仅用于拍照识别、保存图片和账号登录。\n\n"
                + "3. 识别结果仅供参考，请勿用于违法用途。\n\n"
                + "4. 我们不会向第三方出售您的个人信息。");
    }

    /**
     * A protected hook for subclasses. It can be called only after initView has bound both text
     * views.
     */
    protected void setPage(String title, String text) {
        tv_title.setText(title);
        tv_text.setText(text);
    }

    @Override
    public void widgetClick(View v) {
        // The back button is the only view given this listener, so it is the only case handled
        // here.
        switch (v.getId()) {
            case R.id.tv_agreement_back:
                finish();
                break;
        }
    }
}
