/*
 * Image-download callback: subclasses must handle the Bitmap, and failures are only logged unless
 * onError is overridden.
 */
package com.lordelin.identifiar.interfaces;

import android.graphics.Bitmap;

import com.lordelin.identifiar.Utils.Logs;

/**
 * 网络图片回调
 */
public abstract class SKBmpCallBack {

    public abstract void onSuccess(Bitmap bitmap);

    public void onError(Exception e) {
        Logs.e("SKBmpCallBack", "图片获取失败：" + e);
    }
}
