/*
 * Replaces YuvImage's native JPEG compression when running under Robolectric. nativeCompressToJpeg
 * converts the NV21 planes to ARGB pixels with the BT.601 YUV-to-RGB formulas, passing each
 * channel through clamp. It then lets Bitmap.compress write the JPEG at the requested quality to
 * the stream.
 */
package com.lordelin.identifiar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

/** 宿主的一部分: Robolectric 缺 YuvImage 的本地压缩, 这里把 NV21 转成 RGB 再压成 JPEG (robolectric.properties 登记) */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = yuv[offsets[0] + row * strides[0] + col] & 0xff;
                // NV21 stores one interleaved V,U pair per 2x2 pixel block, so the row is halved
                // and the column rounded down to even; e.g. row 5, col 3 reads V at offsets[1] +
                // 2*strides[1] + 2 and U right after it.
                int vu = offsets[1] + row / 2 * strides[1] + (col & ~1);
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                // The formulas can leave 0..255, e.g. y 250 with v 60 gives a red of 334.12, so
                // every channel goes through clamp.
                argb[row * width + col] = Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Rounds to the nearest integer, then pins it to 0..255; e.g. 334.12 gives 255 and -3.2 gives
     * 0.
     */
    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }
}
