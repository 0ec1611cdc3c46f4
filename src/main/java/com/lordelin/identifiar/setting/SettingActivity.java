/*
 * Shows the settings screen: two switches whose states are kept in the "SP_NAME_USER_SETTING"
 * preferences, and the size of the cache folder at Constant.CACHE_PATH with a row that empties it.
 * The map from preference key to CheckBox drives both restoring the switches and attaching their
 * listeners, so a new switch needs a new map entry. The cache size is summed recursively over
 * files, shown in megabytes and computed again after clearing.
 */
package com.lordelin.identifiar.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.interfaces.Constant;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends BaseActivity {
    private ImageView iv_back;
    private CheckBox cb_kaka, cb_tts;
    private RelativeLayout rl_clear_cache;
    private TextView tv_cache_size;
    /**
     * Preference key to switch; filled in initView before bindListener reads it.
     */
    private Map<String,CheckBox> map = new HashMap<>();
    @Override
    public void initParams(Bundle params) {

    }
    @Override
    public int bindLayout() {
        return R.layout.activity_setting;
    }

    @Override
    public void initView(View view) {
        iv_back = f(R.id.iv_setting_back);
        tv_cache_size = f(R.id.tv_setting_cache_size);
        rl_clear_cache = f(R.id.rl_setting_clear);
        tv_cache_size = f(R.id.tv_setting_cache_size);
        tv_cache_size.setText(getCacheSize() + "M    ");
        cb_kaka = f(R.id.cb_kaka_setting);
        cb_tts = f(R.id.cb_play_mp3);
        map.put("SP_KEY_KAKA",cb_kaka);
        map.put("SP_KEY_TTS",cb_tts);
        bindListener();
    }

    private void bindListener() {
        iv_back.setOnClickListener(this);
        rl_clear_cache.setOnClickListener(this);
        // 根据保存的值初始化各开关
        for(Map.Entry<String,CheckBox> entry : map.entrySet()) {
            String key = entry.getKey();
            CheckBox checkBox = entry.getValue();
            // 获取缓存中的值，除SP_KEY_EXPAND外默认开启
            boolean isCheck = (boolean) SharedPreferencesUtil.getParam("SP_NAME_USER_SETTING",
                    key,!key.equals("SP_KEY_EXPAND"));
            checkBox.setChecked(isCheck);
            // The drawable is set by hand, here and in CheckBoxListener, so the custom switch
            // image matches the checked state.
            if (checkBox.isChecked()){
                checkBox.setButtonDrawable(R.drawable.switch_selected);
            }else {
                checkBox.setButtonDrawable(R.drawable.switch_a);
            }
            // The listener is attached after setChecked, so restoring the saved value does not
            // write it back to preferences.
            checkBox.setOnCheckedChangeListener(new CheckBoxListener(checkBox,key));
        }
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()){
            case R.id.iv_setting_back:
                // 结束当前界面
                finish();
                break;
            case R.id.rl_setting_clear:
                // 清除缓存
                if (getCacheSize() == 0){
                    Utils.showToast(this," 已经很干净了！");
                }else {
                    // false keeps the cache folder itself; the recursive calls pass true for its
                    // contents.
                    deleteFolderFile(Constant.CACHE_PATH,false);
                }
                break;
        }
    }

    /**
     * 计算缓存的大小
     */
    private float getCacheSize() {
        float size = getFolderSize(new File(Constant.CACHE_PATH));
        // 保留两位小数
        float size_show = Math.round((size/1024/1024)*100)/100.0F;
        // 小于0.01M显示为0.01M
        if (size_show == 0){
            // A truly empty folder stays 0, while a non-zero size that rounded to 0 is shown as
            // 0.01 so the user still sees something to clear.
            if (size == 0){
                size_show = 0;
            }else {
                size_show = 0.01f;
            }
        }
        return size_show;
    }

    /**
     * 取得文件夹大小
     */
    private long getFolderSize(File file) {
        long size = 0;
        try {
            // listFiles gives null when the path is not a readable directory; the resulting
            // exception is caught and the sum gathered so far is returned.
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    // Subfolders are added recursively, so the total covers all nested files.
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 删除指定目录下文件及目录
     */

    private void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {// 处理目录
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFolderFile(files[i].getAbsolutePath(), true);
                    }
                }
                if (deleteThisPath) {
                    // Only plain files are deleted, so the folder tree stays in place with its
                    // files removed.
                    if (!file.isDirectory()) {// 如果是文件，删除
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.showToast(this,"清理成功！");
            tv_cache_size.setText(getCacheSize() + "M   ");
        }
    }

    /**
     * CheckBox 状态更改
     */
    private final class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
        private CheckBox checkBox;
        private String key;
        public CheckBoxListener(CheckBox checkBox,String key) {
            this.checkBox = checkBox;
            this.key = key;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                checkBox.setButtonDrawable(R.drawable.switch_selected);
            } else {
                checkBox.setButtonDrawable(R.drawable.switch_a);
            }

            // 持久化保存
            SharedPreferencesUtil.setParam("SP_NAME_USER_SETTING",key,isChecked);
        }
    }
}
