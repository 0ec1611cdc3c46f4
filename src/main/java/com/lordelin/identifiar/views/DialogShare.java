/*
 * Shows a bottom share sheet for a server-rendered image and sends that image to WeChat chat,
 * WeChat Moments, QQ or QZone. The constructor creates the Tencent and WeChat API clients and
 * reads uid and token. The dialog itself is built on the first show, which also requests the
 * image. getImg posts the bundle's picture_name and pictureBean to share_image and keeps the
 * returned Bitmap in bmp. Each share button dismisses the sheet and passes bmp to the matching
 * share method, and until the response arrives bmp is null, so a share tap only shows a toast.
 */
package com.lordelin.identifiar.views;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.beans.SKBean.PictureBean;
import com.lordelin.identifiar.beans.SKBean.ShareImgBean;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DialogShare {
    /**
     * Edge length in pixels of the square thumbnail sent along with the full WeChat image.
     */
    private static final int THUMB_SIZE = 50;  //分享到微信的缩略图大小
    private Dialog dialog;
    private ImageView iv_share;
    private Tencent mTencent;
    /**
     * The server image. A successful getImg recycles the old one and replaces it, and
     * ShareClickListener reads it.
     */
    private Bitmap bmp = null;
    private Bitmap thumbBmp = null;
    private IWXAPI api;
    private BaseActivity mActivity;
    /**
     * Read for picture_name and pictureBean; if either is missing, getImg sends empty picture
     * fields.
     */
    private Bundle bundle;
    private String uid;
    private String token;

    public DialogShare(BaseActivity activity, Bundle bundle) {
        this.mActivity = activity;
        this.bundle = bundle;
        initOAuth();
        uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", "");
        token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", "");

    }


    private void initOAuth() {
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
        //注册微信
        api = WXAPIFactory.createWXAPI(mActivity, "YOUR_WECHAT_APP_ID");
        //注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void initDialogShare() {
        dialog = new Dialog(mActivity, R.style.ProgressDialog);
        // Inflated through the activity's mLayoutInflater field, which is why a BaseActivity is
        // required.
        View diaLayout = mActivity.mLayoutInflater.inflate(R.layout.popupwindow_share, null);
        dialog.setContentView(diaLayout);

        mActivity.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Width fills the screen, and height is 584 dp converted to pixels by Utils.dip2px.
        lp.height = Utils.dip2px(584.0F);

        LinearLayout ll_share_root = diaLayout.findViewById(R.id.ll_share_root);
        iv_share = diaLayout.findViewById(R.id.iv_to_share);
        // The image request starts here, once, when the dialog is first built; later show calls
        // reuse the same bmp.
        getImg();
        ShareClickListener listener = new ShareClickListener();
        int len = ll_share_root.getChildCount();
        // Every direct child of ll_share_root shares one listener with the close icon. A view with
        // no case in ShareClickListener only dismisses, after the bmp null check.
        for (int i = 0; i < len; i++) {
            ll_share_root.getChildAt(i).setOnClickListener(listener);
        }
        diaLayout.findViewById(R.id.iv_close_share).setOnClickListener(listener);
    }

    private void getImg() {
        final String name = bundle.getString("picture_name");
        final PictureBean pictureBean = (PictureBean) bundle.getSerializable("pictureBean");
        OkGoUtils.postSkByOkGo("share_image", ShareImgBean.class, new SKMapCallBack() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("token", token);
                // If the name or the bean is missing, all four picture fields are sent as empty
                // strings.
                if (TextUtils.isEmpty(name) || pictureBean == null) {
                    map.put("type_name", "");
                    map.put("image_url", "");
                    map.put("img_time", "");
                    map.put("position", "");
                } else {
                    map.put("type_name", name);
                    map.put("image_url", pictureBean.getSrc());
                    map.put("img_time", pictureBean.getImg_time());
                    map.put("position", pictureBean.getPosition());
                }
                return map;
            }
        }, new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                // Only code 0 replaces bmp: the previous bitmap is recycled first, then the new
                // one is shown in iv_share.
                if (baseBean.getCode() == 0) {
                    if (bmp != null) {
                        bmp.recycle();
                        bmp = null;
                    }
                    bmp = ((ShareImgBean) baseBean).getImage();
                    iv_share.setImageBitmap(bmp);
                }
            }
        });

    }


    public void shareSingleImage() {
        // Shares a file named test.jpg from the root of external storage through the system
        // chooser.
        String imagePath = Environment.getExternalStorageDirectory()
                + File.separator + "test.jpg";
        Uri imageUri = Uri.fromFile(new File(imagePath));
        Log.d("share", "uri:" + imageUri);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
        mActivity.startActivity(Intent.createChooser(shareIntent, "分享到"));
    }

    public void show() {
        // The dialog is built only on the first call, so the image is fetched once per
        // DialogShare.
        if (dialog == null) {
            initDialogShare();
        }
        dialog.show();
    }

    public void dismiss() {
        // Does nothing if the dialog was never built or isn't showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void shareToWeChat(final Bitmap bmp, final int flag) {
        // The image and its thumbnail are packed on a new thread. Flag 0 sends to a chat session
        // and any other value to the timeline.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WXImageObject imgObj = new WXImageObject(bmp);
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;
                    thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    msg.thumbData = Utils.bmpToByteArray(thumbBmp, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                    DialogShare.this.api.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    private String buildTransaction(final String type) {
        // The transaction id is the type followed by the millisecond clock, for example img plus
        // the current millis. A null type gives the millis alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System
                .currentTimeMillis();
    }


    //分享至QQ
    private void shareToQQfriend(Bitmap bitmap) {
        if(bitmap==null){
            Utils.showToast(mActivity, "图片信息存在问题，请重试！");
            return;
        }
        IUiListener myListener = new ShareListener();
        // QQ receives a local path rather than the bitmap, so the image is saved first and the
        // request names the file at bmSaveFile.
        Utils.temporarilySaveImageToSDCamera(bitmap);
        String bmSaveFile = Environment.getExternalStorageDirectory().getPath() + "/SK_lordelin_saveBm.jpg";
        Bundle params = new Bundle();
        params.putString("imageLocalUrl", bmSaveFile);
        params.putString("appName", mActivity.getResources().getString(R.string.app_name));
        params.putInt("req_type", 5);
        // cflag 2 here and 1 in shareToQZone is the only difference between the two methods.
        params.putInt("cflag", 2);
        mTencent.shareToQQ(mActivity, params, myListener);
    }

    private void shareToQZone(Bitmap bitmap) {
        if(bitmap==null){
            Utils.showToast(mActivity, "图片信息存在问题，请重试！");
            return;
        }
        IUiListener myListener = new ShareListener();
        Utils.temporarilySaveImageToSDCamera(bitmap);
        String bmSaveFile = Environment.getExternalStorageDirectory().getPath() + "/SK_lordelin_saveBm.jpg";
        Bundle params = new Bundle();
        params.putString("imageLocalUrl", bmSaveFile);
        params.putString("appName", mActivity.getResources().getString(R.string.app_name));
        params.putInt("req_type", 5);
        params.putInt("cflag", 1);
        mTencent.shareToQQ(mActivity, params, myListener);
    }

    private final class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The sheet closes before the bmp check, so a tap while the image is still loading
            // closes it and shows a toast.
            dismiss();
            if(bmp==null){
                Utils.showToast(mActivity, "图片加载失败,请稍后重试");
                return;
            }
            switch (v.getId()) {
                case R.id.tv_pop_share_wechat:
                    shareToWeChat(bmp, 0);
                    break;
                case R.id.tv_pop_share_moments:
                    shareToWeChat(bmp, 1);
                    break;
                case R.id.tv_pop_share_qq:
                    shareToQQfriend(bmp);
                    break;
                case R.id.tv_pop_share_qzone:
                    shareToQZone(bmp);
                    break;
            }

        }
    }

    /**
     * Reports the QQ share result as a toast for cancel, completion or error.
     */
    private class ShareListener implements IUiListener {
        @Override
        public void onCancel() {
            Utils.showToast(mActivity, "分享取消");
        }

        @Override
        public void onComplete(Object response) {
            Utils.showToast(mActivity, "分享成功");
        }

        @Override
        public void onError(UiError error) {
            Utils.showToast(mActivity, "分享出错");

        }
    }

}
