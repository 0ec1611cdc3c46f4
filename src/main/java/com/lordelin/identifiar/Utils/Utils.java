/*
 * Unrelated static helpers with no shared state: toasts, dp-to-pixel conversion and screen
 * metrics, the app's version code, Chinese-to-pinyin conversion with tone marks, and
 * regular-expression string checks. It also looks up installed packages and encodes bitmaps to
 * Base64, to PNG bytes or to a fixed JPEG file in external storage.
 */
package com.lordelin.identifiar.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 通用工具类
 */
public class Utils {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * dp 转 px
     */
    public static int dip2px(float dpValue) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // Uses the system display metrics, so no Context is needed. Adding 0.5 before truncation
        // rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5, which becomes 26.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 可用屏幕高度（不含虚拟按键栏）
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 屏幕真实高度（包含状态栏、虚拟按键栏）
     */
    public static int getDpi(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics measures the whole display, unlike the resources' heightPixels used in
        // getScreenHeight.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    public static int getAPPVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 0 is returned when the package cannot be found.
            return 0;
        }
    }

    /**
     * 汉字转带声调的拼音，音节之间以空格分开，如 "苹果" -> "píng guǒ"；非汉字原样保留
     */
    public static String HanZiToPinYin(String hanZi) {
        if (hanZi == null) return "";
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        StringBuilder sb = new StringBuilder();
        for (char c : hanZi.toCharArray()) {
            String[] pinyin = null;
            try {
                // Characters with no reading, such as letters and digits, give null and are
                // appended as they are. For a character with several readings, only the first is
                // used.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (pinyin != null && pinyin.length > 0) {     // 汉字：前后加空格
                // A space goes before a syllable only if the text does not already end in one, and
                // one goes after it. So "A苹果" builds "A píng guǒ " and trims to "A píng guǒ".
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') sb.append(' ');
                sb.append(pinyin[0]).append(' ');
            } else {
                sb.append(c);
            }
        }
        // pinyin4j 的第三声用的是短音符(ă ĕ ĭ ŏ ŭ)，换成正确的 ǎ ě ǐ ǒ ǔ
        return sb.toString().trim().replace('ă', 'ǎ').replace('ĕ', 'ě').replace('ĭ', 'ǐ')
                .replace('ŏ', 'ǒ').replace('ŭ', 'ǔ');
    }

    /**
     * 是否英文字母
     */
    public static boolean checkCharEn(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * 是否含有汉字、字母、数字以外的字符
     */
    public static boolean isSpecialChar(String str) {
        // matches needs the whole string to fit, and the star allows zero characters, so an empty
        // string counts as having no special characters.
        return !str.matches("[\\u4e00-\\u9fa5a-zA-Z0-9]*");
    }

    /**
     * 是否大陆手机号（11位，1开头）
     */
    public static boolean isMobileNum(String mobiles) {
        // Needs a leading 1, a second digit from 3 to 9 and nine more digits, eleven in all.
        return mobiles.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 是否安装了某个应用（QQ、微信）
     */
    public static boolean isAuthClientAvailable(Context context, String packageName) {
        try {
            // A missing package throws NameNotFoundException, which becomes the false result.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Bitmap 转 Base64 字符串（JPEG）
     */
    public static String bmp2Base64String(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // NO_WRAP keeps the encoded text on a single line with no line breaks.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Bitmap 转 byte[]（PNG，微信缩略图用）
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Compression completes before the optional recycle, so the caller can hand the bitmap off
        // to be freed here.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * 临时保存图片到SD卡根目录（QQ分享读取此文件）
     */
    public static void temporarilySaveImageToSDCamera(Bitmap bitmap) {
        // The path is fixed, so each call overwrites the previous image.
        String path = Environment.getExternalStorageDirectory().getPath() + "/SK_lordelin_saveBm.jpg";
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logs.e("临时图片保存失败：" + e);
        }
    }
}
