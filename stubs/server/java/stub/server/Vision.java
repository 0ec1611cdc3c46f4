/*
 * Answers image-recognition form posts by decoding the image from Base64 data or from a
 * Base64-encoded address, sampling pixels on a grid whose step is the longer side divided by 100,
 * and naming each sample's colour by HSB thresholds. Up to four colours covering at least a tenth
 * of the samples become tags. Missing keys or unreadable images give error JSON strings.
 */
package stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stub.server.StubServer.empty;
import static stub.server.StubServer.m;

/**
 * 替身（stand-in）：图像识别服务 https://api.vision-service.example/&lt;service&gt;
 * （ConstConfig.API_SKEYESDK + 服务名，SKEyeSDK 经 NetRequest_Post 发来表单：app_key、api_secret、
 * device_info、image_data（base64）或 image_url（base64）、image_id）。
 * 不做真正的识别：按像素算出图片的主要颜色，以中文颜色名作标签（占比至少一成，高的在前，最多四个，
 * confidence 为占比百分数），回 PicResultBean 的形状；缺字段时回 ConstConfig 的错误 JSON。
 */
class Vision {

    private static final List<String> SERVICES = Arrays.asList(
            "objects", "fruits", "vehicle", "ingredients", "wine", "beverage", "plant");

    static Object answer(String service, Map<String, String> f) {
        if (!SERVICES.contains(service)) return null; // 404，客户端当作 API_NOT_FOUND
        for (String k : new String[]{"app_key", "api_secret"}) {
            if (empty(f.get(k))) return error(10014, "PARAMETER_EMPTY_ERROR:<" + k + ">");
        }
        BufferedImage img;
        if (!empty(f.get("image_data"))) {
            img = StubServer.read(StubServer.base64(f.get("image_data")));
            if (img == null) return error(10006, "ARGUMENTS_PARSE_ERROR:<image_data>");
        } else if (!empty(f.get("image_url"))) {
            byte[] url = StubServer.base64(f.get("image_url")); // SDK 把地址按 Base64 发来
            img = url == null ? null : StubServer.read(fetch(new String(url, StandardCharsets.UTF_8)));
            if (img == null) return error(10013, "INVALID_IMAGE_URL_ERROR");
        } else {
            return error(10014, "PARAMETER_EMPTY_ERROR:<image_data>");
        }

        // 抽样约 100x100 个像素，数各颜色名
        Map<String, Integer> count = new LinkedHashMap<>();
        int step = Math.max(1, Math.max(img.getWidth(), img.getHeight()) / 100), total = 0;
        for (int y = 0; y < img.getHeight(); y += step) {
            for (int x = 0; x < img.getWidth(); x += step) {
                count.merge(colourName(img.getRGB(x, y)), 1, Integer::sum);
                total++;
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(count.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        List<Object> tags = new ArrayList<>();
        for (Map.Entry<String, Integer> e : sorted) {
            int percent = Math.round(100f * e.getValue() / total);
            if (tags.size() == 4 || percent < 10) break;   // 不到一成的颜色不算，花得看不出主色时没有标签
            tags.add(m("tag", e.getKey(), "confidence", percent));
        }
        StubServer.log(service + "：识别出 " + tags);
        return m("error_code", 0, "error_msg", "SUCCESS", "tags", tags, "image_id", StubServer.toInt(f.get("image_id"), 0));
    }

    private static String error(int code, String msg) {
        return "{\"error_code\": " + code + ",\"error_msg\": \"" + msg + "\"}";
    }

    /** 本服务器自己的图片直接从内存读，其它地址照常下载 */
    private static byte[] fetch(String url) {
        byte[] own = BackEnd.picBytes(url);
        if (own != null) return own;
        try {
            InputStream in = new URL(url).openStream();
            return StubServer.readAll(in);
        } catch (Exception e) {
            return null;
        }
    }

    static String colourName(int rgb) {
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
        float h = hsb[0] * 360, s = hsb[1], b = hsb[2];
        if (b < 0.2f) return "黑色";
        if (s < 0.18f) return b > 0.85f ? "白色" : "灰色";
        if (h < 15 || h >= 340) return s < 0.5f && b > 0.7f ? "粉色" : "红色";
        if (h < 45) return b < 0.6f ? "棕色" : "橙色";
        if (h < 70) return "黄色";
        if (h < 165) return "绿色";
        if (h < 195) return "青色";
        if (h < 255) return "蓝色";
        if (h < 290) return "紫色";
        return "粉色";
    }
}
