/*
 * Shows the user's current avatar and lets them replace it with an image from the gallery. The
 * current URL arrives in the launch bundle and is loaded with Glide. The pick button opens a
 * gallery chooser, onActivityResult decodes the chosen image, and uploadIcon posts it as Base64
 * with the stored uid and token to the user_head endpoint. On success the new server URL is
 * written to the head_image preference and the picked bitmap is shown directly, so the image is
 * not downloaded again.
 */
package com.lordelin.identifiar.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.Logs;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.beans.SKBean.UserBean;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * 更换头像：显示当前头像，从相册选图后以base64上传（user_head），成功后保存新的head_image。
 */
public class ChangeIconActivity extends BaseActivity {
    /**
     * Checked in onActivityResult so that results from any other launched activity are ignored.
     */
    private static final int CODE_PICK_IMAGE = 301;

    private TextView tv_back;
    private TextView tv_pick;
    private ImageView iv_icon;
    private String headImgUrl;

    @Override
    public void initParams(Bundle params) {
        // The key must match the one used by the screen that launches this activity; if the key is
        // missing, headImgUrl is null.
        headImgUrl = params.getString("UserActivity 2 ChangeIconActivity headImgUrl");
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_change_icon;
    }

    @Override
    public void initView(View view) {
        tv_back = f(R.id.tv_change_icon_back);
        tv_pick = f(R.id.tv_change_icon_pick);
        iv_icon = f(R.id.iv_change_icon);
        tv_back.setOnClickListener(this);
        tv_pick.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        Glide.with(this).load(headImgUrl).error(R.drawable.img_default).into(iv_icon);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.tv_change_icon_back:
                finish();
                break;
            case R.id.tv_change_icon_pick:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // The result comes back through onActivityResult under CODE_PICK_IMAGE.
                startActivityForResult(intent, CODE_PICK_IMAGE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, unrelated requests and intents without a content URI all stop here
        // without any message.
        if (requestCode != CODE_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            // Decodes the full-size image from the content URI. decodeStream returns null for data
            // it cannot decode, and openInputStream exceptions fall to the catch below.
            Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
            if (bitmap == null) {
                Utils.showToast(this, "图片读取失败");
                return;
            }
            // Only a successfully decoded bitmap reaches the upload.
            uploadIcon(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            Logs.e(TAG, "读取相册图片失败：" + e);
            Utils.showToast(this, "图片读取失败");
        }
    }

    private void uploadIcon(final Bitmap bitmap) {
        // Encoded once before the request, so getParams only puts the finished string into the
        // map.
        final String pic = Utils.bmp2Base64String(bitmap);
        OkGoUtils.postSkByOkGo("user_head", UserBean.class, new SKMapCallBack() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // uid and token are read from the SP_NAME_USER file that LoginManager writes;
                // empty strings are sent if no login has stored them.
                map.put("uid", (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", ""));
                map.put("token", (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", ""));
                map.put("pic", pic);
                return map;
            }
        }, new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                // 保存新头像地址，UserActivity在onResume中重新读取
                headImgUrl = ((UserBean) baseBean).getData().getHead_image();
                // Saved under the same head_image key that LoginManager writes, so any screen
                // reading that key gets the new URL.
                SharedPreferencesUtil.setParam("SP_NAME_USER", "head_image", headImgUrl);
                // Shows the local bitmap that was uploaded instead of loading the returned URL.
                iv_icon.setImageBitmap(bitmap);
                Utils.showToast(ChangeIconActivity.this, "修改成功");
            }

            @Override
            public void onFailCode(int code, String msg) {
                super.onFailCode(code, msg);
                // Shows the server message to the user as it was received.
                Utils.showToast(ChangeIconActivity.this, msg);
            }
        });
    }
}
