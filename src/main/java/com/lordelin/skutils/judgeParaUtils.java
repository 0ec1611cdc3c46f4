/*
 * Checks SDK call arguments before any request is made; each check returns ConstConfig.OK or the
 * first error JSON it finds. The image checks share judgeServiceName, which reports an empty name
 * as a missing parameter and an unknown name as API_NOT_FOUND, and then each adds a check of its
 * own image input. Results are plain strings, so success is tested with equals against OK, as the
 * image checks do here.
 */
package com.lordelin.skutils;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;

/**
 * SKEyeSDK 的参数检查：通过返回 "OK"，否则返回 ConstConfig 里的错误 JSON。
 * PARAMETER_EMPTY_ERROR（10014）和 ARGUMENTS_PARSE_ERROR（10006）后面补上字段名和 >"}。
 */
public class judgeParaUtils {

    // 服务端提供的识别服务
    private static final List<String> SERVICE_NAMES = Arrays.asList(
            ConstConfig.SKEyeSDK_SERVICE_NAME_OBJECT,
            ConstConfig.SKEyeSDK_SERVICE_NAME_FRUITS,
            ConstConfig.SKEyeSDK_SERVICE_NAME_VEHICLE,
            ConstConfig.SKEyeSDK_SERVICE_NAME_INGREDIENTS,
            ConstConfig.SKEyeSDK_SERVICE_NAME_WINE,
            ConstConfig.SKEyeSDK_SERVICE_NAME_BEVERAGE,
            ConstConfig.SKEyeSDK_SERVICE_NAME_PLANT);

    /**
     * The key is checked before the secret, so when both are empty only the key is reported.
     */
    public static String judgeApiKeyAndApiSecret(String apiKey, String apiSecret) {
        if (isEmpty(apiKey)) {
            return emptyError(ConstConfig.APP_KEY);
        }
        if (isEmpty(apiSecret)) {
            return emptyError(ConstConfig.APP_SECRET);
        }
        return ConstConfig.OK;
    }

    public static String judgeImageTagOfImageData(String serviceName, Bitmap imageData) {
        String result = judgeServiceName(serviceName);
        // The service name is checked first; an invalid name is returned even when the image is
        // also missing.
        if (result.equals(ConstConfig.OK) && imageData == null) {
            return emptyError(ConstConfig.IMAGE_DATA);
        }
        return result;
    }

    public static String judgeImageTagOfImageUrl(String serviceName, String imageUrl) {
        String result = judgeServiceName(serviceName);
        if (result.equals(ConstConfig.OK) && isEmpty(imageUrl)) {
            return emptyError(ConstConfig.IMAGE_URL);
        }
        return result;
    }

    /**
     * NV21 数据长度必须是 width * height * 3 / 2。
     */
    public static String judgeImageTagOfYuv(String serviceName, byte[] yuvData, int width, int height) {
        String result = judgeServiceName(serviceName);
        if (!result.equals(ConstConfig.OK)) {
            return result;
        }
        // A null or zero-length buffer is reported as missing, and a buffer of the wrong size as
        // unparsable.
        if (yuvData == null || yuvData.length == 0) {
            return emptyError(ConstConfig.IMAGE_YUVDATA);
        }
        if (width <= 0) {
            return parseError(ConstConfig.IMAGE_WIDTH);
        }
        if (height <= 0) {
            return parseError(ConstConfig.IMAGE_HEIGHT);
        }
        // NV21 has a full-size Y plane followed by interleaved V/U samples at a quarter of that
        // size, so 640x480 needs 307200 + 153600 = 460800 bytes. For odd sizes the integer
        // division rounds down.
        if (yuvData.length != width * height * 3 / 2) {
            return parseError(ConstConfig.IMAGE_YUVDATA);
        }
        return ConstConfig.OK;
    }

    /**
     * http:// 或 https:// 开头（不分大小写）、不含空白的算网址，其余当本地路径。
     */
    public static boolean isUrl(String str) {
        return str != null && str.matches("(?i)^https?://\\S+$");
    }

    private static String judgeServiceName(String serviceName) {
        if (isEmpty(serviceName)) {
            return emptyError(ConstConfig.SERVICE_NAME);
        }
        // Exact, case-sensitive comparison against the list.
        if (!SERVICE_NAMES.contains(serviceName)) {
            return ConstConfig.API_NOT_FOUND;
        }
        return ConstConfig.OK;
    }

    private static boolean isEmpty(String s) {
        // A string of only whitespace counts as present.
        return s == null || s.equals("");
    }

    private static String emptyError(String field) {
        // Adds the field name and the closing >"} to the prefix, which completes the JSON string.
        return ConstConfig.PARAMETER_EMPTY_ERROR + field + ">\"}";
    }

    private static String parseError(String field) {
        return ConstConfig.ARGUMENTS_PARSE_ERROR + field + ">\"}";
    }
}
