/*
 * Stateless image helpers for the recognition SDK. A caller can check a bitmap against the minimum
 * side, shrink it so the longer side fits MAX_SIDE, tint each colour channel, and encode it as
 * Base64 JPEG for the request body. getDiskBitmap loads a bitmap from a file path.
 */
package com.lordelin.skutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * SKEyeSDK 用的图片处理：尺寸判断、缩小、偏色、转 Base64、读本地图片。
 */
public class BitmapUtils {

    /**
     * 短边小于此值算“太小”：原图太小给 10008，缩小后才太小（长宽比太悬殊）给 10019。
     */
    public static final int MIN_SIDE = 50;
    /**
     * 长边大于此值时等比缩小到此值。
     */
    public static final int MAX_SIDE = 1024;

    public static boolean judgeBmpIsTooSmall(Bitmap bmp) {
        // Checks the shorter side, so a 2000x40 image counts as too small.
        return Math.min(bmp.getWidth(), bmp.getHeight()) < MIN_SIDE;
    }

    /**
     * 长边不超过 MAX_SIDE 时原样返回，否则等比缩小；内存不够时返回 null。
     */
    public static Bitmap getLessBmp(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int max = Math.max(w, h);
        // The same bitmap object is returned when no scaling is needed, not a copy.
        if (max <= MAX_SIDE) {
            return bmp;
        }
        try {
            // Integer division scales both sides by the same ratio: 4000x3000 becomes 1024x768,
            // while a 4000x100 strip becomes 1024x25, which is below MIN_SIDE.
            return Bitmap.createScaledBitmap(bmp, w * MAX_SIDE / max, h * MAX_SIDE / max, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * 偏色：每个像素的 R、G、B 分别乘以对应倍率（超过 255 取 255），透明度不变，返回新图。
     */
    public static Bitmap changePicRGB(Bitmap bmp, float r, float g, float b) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Holds the whole image as ARGB ints, four bytes per pixel, alongside the new bitmap.
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Factors above 1 brighten the channel and are capped at 255 (200 times 1.5 gives
            // 255); factors below 1 darken it.
            int nr = Math.min(255, (int) (((p >> 16) & 0xff) * r));
            int ng = Math.min(255, (int) (((p >> 8) & 0xff) * g));
            int nb = Math.min(255, (int) ((p & 0xff) * b));
            // Keeps the source pixel's alpha byte and puts the channels back together in ARGB
            // order.
            pixels[i] = (p & 0xff000000) | (nr << 16) | (ng << 8) | nb;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * JPEG 压缩后转成不换行的 Base64 字符串。
     */
    public static String bitmapToBase64(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 90 JPEG; NO_WRAP produces one line with no newline characters.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 读本地图片文件，文件不存在或解不出图时返回 null。
     */
    public static Bitmap getDiskBitmap(String path) {
        // isFile rejects paths that do not exist and directories before any decoding.
        if (!new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
