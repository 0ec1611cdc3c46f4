package com.lordelin.identifiar.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.Utils;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {
    private TextView tv_back;
    private TextView tv_text;

    @Override
    public void initParams(Bundle params) {

    }

    @Override
    public int bindLayout() {
        return R.layout.activity_about_us;
    }

    @Override
    public void initView(View view) {
        tv_back = f(R.id.tv_about_back);
        tv_text = f(R.id.tv_about_text);
        tv_back.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        tv_text.setText(getString(R.string.app_name) + "\n版本号：" + Utils.getAPPVersionCode(this)
                + "\n\n对准物品即可识别饮料、水果、物品、植物和酒，识别记录可收藏、分享。");
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.tv_about_back:
                finish();
                break;
        }
    }
}
