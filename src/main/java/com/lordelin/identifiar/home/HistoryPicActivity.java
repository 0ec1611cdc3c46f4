/*
 * Shows one history picture full-size with its name and time, and offers download, delete and
 * share actions. initParams reads the stored token and uid and takes the PictureBean passed in the
 * bundle, and onNewIntent replaces the same fields when the activity is reused. Delete runs in two
 * steps: showDelDialog opens DialogActivity for a result, onActivityResult checks the returned
 * button text, and only then delPicture posts the request. On success it sends a local broadcast
 * with the original bundle and closes. Any click outside the three action views closes the screen.
 */
package com.lordelin.identifiar.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.BmpUtils;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.beans.SKBean.PictureBean;
import com.lordelin.identifiar.interfaces.Constant;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKBmpCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.setting.DialogActivity;
import com.lordelin.identifiar.views.DialogShare;

import java.util.HashMap;
import java.util.Map;

/**
 * 历史记录查看大图
 */

public class HistoryPicActivity extends BaseActivity {

    private ImageView iv_picture;
    private LinearLayout ll_root;
    private TextView tv_download;
    private TextView tv_delete;
    private TextView tv_share;
    private TextView tv_name;
    private TextView tv_pos_time;
    private PictureBean pictureBean;
    private String pictureName = "";
    private Bundle bundle;
    private String token;
    private String uid;
    private String img_id;
    private DialogShare dialogShare;
    /**
     * Request code that links the confirmation started in showDelDialog to its branch in
     * onActivityResult.
     */
    private final int CODE_DELETE = 0x000E4;

    @Override
    public void initParams(Bundle params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        bundle = params;
        // Token and uid come from the user preferences with an empty default and are sent with the
        // delete request.
        token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", "");

        uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", "");
        pictureName = params.getString("picture_name");
        // The bundle must carry a PictureBean, because it is dereferenced right away.
        pictureBean = (PictureBean) params.getSerializable("pictureBean");
        // A null id becomes empty, so the delete map and the saved file name never contain the
        // text "null".
        img_id = pictureBean.getImg_id() != null ? pictureBean.getImg_id() : "";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the fields are replaced here; this method itself does not reload the picture or the
        // texts.
        bundle = intent.getExtras();
        pictureName = bundle.getString("picture_name");
        pictureBean = (PictureBean) bundle.getSerializable("pictureBean");
        img_id = pictureBean.getImg_id() != null ? pictureBean.getImg_id() : "";
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_history_pic;
    }

    @Override
    public void initView(View view) {
        iv_picture = f(R.id.iv_act_his_pic);
        ll_root = f(R.id.ll_act_his_root);

        tv_download = f(R.id.tv_act_his_download);
        tv_delete = f(R.id.tv_act_his_delete);
        tv_share = f(R.id.tv_act_his_share);

        tv_name = f(R.id.tv_act_his_name);
        tv_pos_time = f(R.id.tv_act_his_position_date);

        // Every child of this row goes to widgetClick, which picks download, delete or share by id
        // and closes the screen for any other child.
        LinearLayout ll_tv_parent = f(R.id.ll_act_his_tv_parent);
        int len = ll_tv_parent.getChildCount();
        for (int i = 0; i < len; i++) {
            ll_tv_parent.getChildAt(i).setOnClickListener(this);
        }
        // The root, the picture and the card have no branch of their own, so tapping them falls to
        // finish.
        ll_root.setOnClickListener(this);
        iv_picture.setOnClickListener(this);

        CardView cardView = f(R.id.card_view_act_his);
        cardView.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        Glide.with(this)
                .load(pictureBean.getSrc())
                .error(R.drawable.img_default)
                .into(iv_picture);

        tv_name.setText(pictureName);
        // The leading newline puts the time on a new line inside the same text view.
        tv_pos_time.setText("\n" + pictureBean.getImg_time());

    }

    @Override
    public void widgetClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_act_his_download) {
            loadImg2SdCard(pictureBean.getSrc());

        } else if (id == R.id.tv_act_his_delete) {
            showDelDialog();

        } else if (id == R.id.tv_act_his_share) {
            // The share dialog gets the whole incoming bundle, and the field is kept so onDestroy
            // can dismiss it.
            dialogShare = new DialogShare(this, bundle);
            dialogShare.show();

        } else {
            finish();

        }
    }

    private void showDelDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("DIALOG_MSG", "确认删除该照片吗？");
        bundle.putString("DIALOG_OK", "删除");
        Intent intent = new Intent(this, DialogActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, CODE_DELETE);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here so it does not outlive the activity's window.
        if (dialogShare != null) {
            dialogShare.dismiss();
        }
    }

    /**
     * 删除
     */
    private void delPicture() {
        OkGoUtils.postSkByOkGo("image_del", BaseBean.class, new SKMapCallBack() {

            @Override
            public Map<String, String> getParams() {

                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("token", token);
                map.put("image_id", img_id);
                return map;
            }
        }, new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {

                // Code 0 is the only success value; any other code just shows a failure toast.
                if (baseBean.getCode() == 0) {
                    // A local broadcast with action "101" carries the original bundle under
                    // KEY_PICTURE_INFO, so receivers registered for that action can find which
                    // picture was removed.
                    Intent intent = new Intent("101");
                    intent.putExtra("KEY_PICTURE_INFO", bundle);
                    LocalBroadcastManager.getInstance(HistoryPicActivity.this).sendBroadcast(intent);
                    Utils.showToast(HistoryPicActivity.this, "删除成功");
                    HistoryPicActivity.this.finish();
                } else {
                    Utils.showToast(HistoryPicActivity.this, "操作失败");
                }
            }
        });
    }

    /**
     * 下载图片资源至SD卡
     */
    private void loadImg2SdCard(String url) {

        OkGoUtils.getBmpByOkGo(url, new SKBmpCallBack() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                // The file name is the picture name followed by the image id, for example "cat"
                // and "42" give "cat42".
                BmpUtils.savePicToSdCard(bitmap, Constant.CACHE_PATH,
                        pictureName + img_id);
                Utils.showToast(HistoryPicActivity.this, "保存成功!");
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Utils.showToast(HistoryPicActivity.this, "下载失败！");
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // finish is overridden so every exit path, including a tap on the picture, plays the zoom
        // animation.
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CODE_DELETE:
                // data is null when the dialog closes without setting a result, for example after
                // a back press, so nothing is deleted then.
                if (data != null) {
                    String result = data.getStringExtra("DIALOG_OK");
                    // Deletion proceeds only when the dialog returns the same label that
                    // showDelDialog put under DIALOG_OK.
                    if ("删除".equals(result)) {
                        delPicture();
                    }
                }
                break;
        }
    }
}
