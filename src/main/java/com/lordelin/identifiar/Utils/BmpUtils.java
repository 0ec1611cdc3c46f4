/*
 * Converts camera NV21 frames to ARGB bitmaps, with an optional smaller copy for recognition. It
 * also offers separate static helpers for rotation, mirroring, saving as JPEG and decoding Base64.
 * Only yuv2BitmapForSKSDK2 calls nv21ToBitmap.
 */
package com.lordelin.identifiar.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具
 */
public class BmpUtils {

    /**
     * 相机预览帧(NV21)转 Bitmap
     *
     * @param isTP    是否拍照：拍照时额外返回原尺寸图用于显示
     * @param nv21    预览帧数据
     * @param width   帧宽
     * @param height  帧高
     * @param maxSide 识别用图长边的最大值
     * @return [0] 识别用图（长边不超过maxSide），[1] 原尺寸图（isTP为false时为null）
     */
    public static Bitmap[] yuv2BitmapForSKSDK2(boolean isTP, byte[] nv21, int width, int height, int maxSide) {
        Bitmap full = nv21ToBitmap(nv21, width, height);
        // When the long side already fits, both results are the same bitmap. Example: 1920×1080
        // with maxSide 640 gives scale 1/3 and a 640×360 copy. When isTP is false the full-size
        // bitmap is recycled, since it is not returned.
        Bitmap small = full;
        int longSide = Math.max(width, height);
        if (longSide > maxSide) {
            float scale = (float) maxSide / longSide;
            small = Bitmap.createScaledBitmap(full, Math.round(width * scale), Math.round(height * scale), true);
            if (!isTP) full.recycle();
        }
        return new Bitmap[]{small, isTP ? full : null};
    }

    /**
     * NV21(YUV420SP) 转 ARGB
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int j = 0, yp = 0; j < height; j++) {
            // The Y plane holds width·height bytes. After it, each pair of rows shares one row of
            // interleaved chroma, so uvp starts at frameSize + (j/2)·width.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = Math.max((0xff & nv21[yp]) - 16, 0);
                // One chroma pair covers two adjacent pixels, so it is read on even columns and
                // reused on the odd column.
                if ((i & 1) == 0) {     // NV21：V在前，U在后
                    v = (0xff & nv21[uvp++]) - 128;
                    u = (0xff & nv21[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                // Each channel is clamped to 0..262143, and the shifts below move bits 10-17 of
                // each into its byte of the ARGB word.
                int r = Math.min(Math.max(y1192 + 1634 * v, 0), 262143);
                int g = Math.min(Math.max(y1192 - 833 * v - 400 * u, 0), 262143);
                int b = Math.min(Math.max(y1192 + 2066 * u, 0), 262143);
                argb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 旋转图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result is a new bitmap sized to the rotated bounds, and the filter flag smooths
        // angles that are not right angles.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 水平镜像（前置摄像头）
     */
    public static Bitmap mirrorBmp(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 保存图片到SD卡：dir/name.jpg
     */
    public static void savePicToSdCard(Bitmap bitmap, String dir, String name) {
        // Missing directories are created first. A file with the same name is overwritten, and
        // quality 100 keeps JPEG loss lowest.
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(new File(folder, name + ".jpg"));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logs.e("图片保存失败：" + e);
        }
    }

    /**
     * Base64 字符串转 Bitmap
     */
    public static Bitmap stringtoBitmap(String string) {
        try {
            // Returns null when the string is not valid Base64; BitmapFactory also yields null for
            // bytes that are not an image.
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
