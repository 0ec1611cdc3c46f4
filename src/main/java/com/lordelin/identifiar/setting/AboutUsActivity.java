/*
 * Reuses the agreement page's layout and back button, overriding only doBusiness so that setPage
 * shows the about title, the app name, the version code and a feature summary.
 */
package com.lordelin.identifiar.setting;

import android.content.Context;

import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.Utils;

/**
 * 关于我们（用户协议的页面，换标题和正文）
 */
public class AboutUsActivity extends UserAgreementActivity {

    @Override
    public void doBusiness(Context mContext) {
        setPage("关于我们", getString(R.string.app_name) + "\n版本号：" + Utils.getAPPVersionCode(this)
                + "\n\n对准物品即可识别饮料、水果、物品、植物和酒，识别记录可收藏、分享。");
    }
}
