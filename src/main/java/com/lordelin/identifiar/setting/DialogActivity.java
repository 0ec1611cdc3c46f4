/*
 * A dialog-style screen whose message and confirm label come from the launch bundle. The confirm
 * label also acts as the command: its text chooses any side action, and it is sent back in the
 * result so the caller can tell which dialog was answered. finish is overridden so that every
 * exit, including the back key, plays the zoom animation.
 */
package com.lordelin.identifiar.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;

/**
 * 对话框样式的提示页：显示DIALOG_MSG，确定按钮文字为DIALOG_OK。
 * 确定返回RESULT_OK并带回DIALOG_OK（按钮文字），取消或返回键为RESULT_CANCELED。
 * "去设置"打开系统网络设置，"立即更新"打开应用商店页面。
 */
public class DialogActivity extends BaseActivity {
    private TextView tv_msg;
    private TextView tv_ok;
    private TextView tv_cancel;
    private String msg;
    private String okText;

    @Override
    public void initParams(Bundle params) {
        // Both values come only from the bundle; if a key is missing, the view is set to null
        // text.
        msg = params.getString("DIALOG_MSG");
        okText = params.getString("DIALOG_OK");
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_dialog;
    }

    @Override
    public void initView(View view) {
        tv_msg = f(R.id.tv_dialog_msg);
        tv_ok = f(R.id.tv_dialog_ok);
        tv_cancel = f(R.id.tv_dialog_cancel);
        tv_ok.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        // Touches outside the window are ignored, so the dialog closes only through its buttons or
        // the back key.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void doBusiness(Context mContext) {
        tv_msg.setText(msg);
        tv_ok.setText(okText);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dialog_ok:
                if ("去设置".equals(okText)) {//无网络，打开系统网络设置
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                } else if ("立即更新".equals(okText)) {
                    UserActivity.goAppStore(this);
                }
                // The result is set even after settings or the store has been opened, so the
                // caller still gets RESULT_OK with the label.
                Intent data = new Intent();
                data.putExtra("DIALOG_OK", okText);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.tv_dialog_cancel:
                // Sends no data back; the back key also leaves the default RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that this zoom pair replaces the default exit transition.
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
}
