/*
 * Stores an image as a String and passes it to BmpUtils.stringtoBitmap on each getImage call,
 * keeping no Bitmap.
 */
package com.lordelin.identifiar.beans.SKBean;

import android.graphics.Bitmap;

import com.lordelin.identifiar.Utils.BmpUtils;

public class ShareImgBean extends BaseBean{

    private String image;

    public Bitmap getImage() {
        return BmpUtils.stringtoBitmap(image);
    }

    public void setImage(String image) {
        this.image = image;
    }
}
