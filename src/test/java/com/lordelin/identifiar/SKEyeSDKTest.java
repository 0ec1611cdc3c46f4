/*
 * Exercises the SKEyeSDK recognition calls against StubServer, and the parameter and bitmap rules
 * in judgeParaUtils and BitmapUtils. setUp starts the server and initialises a fresh SDK with a
 * key and secret for each test. Results come back as JSON, which answer reduces to either the
 * first tag plus image id or the error code plus message. once wraps the callback overloads and
 * requires exactly one callback before the call returns. picture and nv21 build solid-colour
 * inputs, so each expected tag is tied to the input colour.
 */
package com.lordelin.identifiar;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.lordelin.skeyesdk.ImageCallback;
import com.lordelin.skeyesdk.SKEyeSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

import static com.lordelin.skutils.BitmapUtils.changePicRGB;
import static com.lordelin.skutils.BitmapUtils.getLessBmp;
import static com.lordelin.skutils.BitmapUtils.judgeBmpIsTooSmall;
import static com.lordelin.skutils.judgeParaUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 识别库 SKEyeSDK 对着识别替身, 以及 judgeParaUtils、BitmapUtils 的规则 */
@RunWith(RobolectricTestRunner.class)
public class SKEyeSDKTest {

    /**
     * Expected prefixes for empty-parameter and parse errors; each check appends the parameter
     * name and a closing >, e.g. EMPTY + "api_secret>".
     */
    private static final String EMPTY = "10014 PARAMETER_EMPTY_ERROR:<", PARSE = "10006 ARGUMENTS_PARSE_ERROR:<";
    private Application app;
    private SKEyeSDK sdk;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Each test gets a newly built SDK, so a colour cast set in one test does not carry into
        // the next.
        sdk = new SKEyeSDK(app);
        sdk.SKEyeSDKInit("test-key", "test-secret");
    }

    /**
     * Lets once take a lambda that calls a callback overload and may throw.
     */
    interface Request {
        void send(ImageCallback callback) throws Exception;
    }

    /** 回调恰好一次, 返回它的结果 */
    private static String once(Request request) throws Exception {
        // The size is checked right after send, so the callback must fire before send returns: a
        // late or missing callback gives 0, a repeated one gives 2.
        List<String> got = new ArrayList<>();
        request.send(got::add);
        assertEquals(1, got.size());
        return got.get(0);
    }

    private static Bitmap picture(int w, int h, int color) {
        // ARGB_8888 filled with one colour, so every pixel equals color.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /** 识别成功时为 "标签#image_id", 否则 "错误码 错误信息" */
    private static String answer(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        // A non-zero error_code gives "code message". Otherwise only the first tag and image_id
        // are used, e.g. error_code 0, tags [{tag: 红色}], image_id 11 gives 红色#11.
        if (o.getInt("error_code") != 0) {
            return o.getInt("error_code") + " " + o.getString("error_msg");
        }
        return o.getJSONArray("tags").getJSONObject(0).getString("tag") + "#" + o.getInt("image_id");
    }

    /** 一帧纯色的 NV21 预览数据 */
    private static byte[] nv21(int w, int h, int y, int u, int v) {
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes; for 320x240 that
        // is 76800 + 38400 = 115200. All luma bytes take y; after them, even offsets take v and
        // odd offsets take u, since NV21 stores V before U.
        byte[] data = new byte[w * h * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < w * h ? y : (i - w * h) % 2 == 0 ? v : u);
        }
        return data;
    }

    // 每个重载 (Bitmap、路径、网址、YUV; 有无 image_id; 返回或回调); 偏色; 太小的图
    @Test
    public void everyOverloadRecognisesAGoodPicture() throws Exception {
        final Bitmap red = picture(320, 240, Color.RED);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        picture(400, 300, Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        // Writes the green JPEG into the cache directory so the path overloads read a real file.
        final String path = Files.write(new File(app.getCacheDir(), "green.jpg").toPath(), jpg.toByteArray()).toString();
        final String url = "https://api.example/img/ffff00.png";
        final byte[] blue = nv21(320, 240, 29, 255, 107);

        // Overloads without an image_id are expected to answer id 0; with one, the given id comes
        // back, e.g. "11" gives #11.
        assertEquals("红色#0", answer(sdk.SKEyeSDK_Image("objects", red)));
        assertEquals("红色#11", answer(sdk.SKEyeSDK_Image("11", "fruits", red)));
        assertEquals("红色#0", answer(once(cb -> sdk.SKEyeSDK_Image("plant", red, cb))));
        assertEquals("红色#12", answer(once(cb -> sdk.SKEyeSDK_Image("12", "wine", red, cb))));

        assertEquals("绿色#0", answer(sdk.SKEyeSDK_Image("objects", path)));
        assertEquals("绿色#21", answer(sdk.SKEyeSDK_Image("21", "objects", path)));
        assertEquals("绿色#0", answer(once(cb -> sdk.SKEyeSDK_Image("objects", path, cb))));
        assertEquals("绿色#22", answer(once(cb -> sdk.SKEyeSDK_Image("22", "objects", path, cb))));

        assertEquals("黄色#0", answer(sdk.SKEyeSDK_Image("beverage", url)));
        assertEquals("黄色#31", answer(sdk.SKEyeSDK_Image("31", "beverage", url)));
        assertEquals("黄色#0", answer(once(cb -> sdk.SKEyeSDK_Image("beverage", url, cb))));
        assertEquals("黄色#32", answer(once(cb -> sdk.SKEyeSDK_Image("32", "beverage", url, cb))));

        // The YUV overloads take width and height separately, and these must match the array size:
        // 320x240 here.
        assertEquals("蓝色#0", answer(sdk.SKEyeSDK_Image("objects", blue, 320, 240)));
        assertEquals("蓝色#41", answer(sdk.SKEyeSDK_Image("41", "objects", blue, 320, 240)));
        assertEquals("蓝色#0", answer(once(cb -> sdk.SKEyeSDK_Image("objects", blue, 320, 240, cb))));
        assertEquals("蓝色#42", answer(once(cb -> sdk.SKEyeSDK_Image("42", "objects", blue, 320, 240, cb))));

        // 偏色: 灰色压低绿、蓝后成了红色
        Bitmap grey = picture(320, 240, Color.rgb(128, 128, 128));
        assertEquals("灰色#0", answer(sdk.SKEyeSDK_Image("objects", grey)));
        // Scales red, green and blue by these factors; the test expects the grey picture to be
        // answered as red afterwards.
        sdk.SKEyeSDKColorCast(1.0f, 0.2f, 0.2f);
        assertEquals("红色#0", answer(sdk.SKEyeSDK_Image("objects", grey)));

        // The 300x40 picture's short side is below the 50-pixel minimum checked in
        // bitmapUtilsLimits, and the test expects 10008.
        assertEquals("10008 REQUEST_IMAGE_TOO_SMALL", answer(sdk.SKEyeSDK_Image("objects", picture(300, 40, Color.RED))));
    }

    // judgeParaUtils 的回答; SDK 发请求前就按它回答
    @Test
    public void judgeParaUtilsAnswers() throws Exception {
        Bitmap good = picture(100, 100, Color.RED);
        // On success the judge functions return the plain string OK rather than JSON, so answer is
        // applied only to failures.
        assertEquals("OK", judgeApiKeyAndApiSecret("k", "s"));
        assertEquals(EMPTY + "api_secret>", answer(judgeApiKeyAndApiSecret("k", null)));
        assertEquals(EMPTY + "service_name>", answer(judgeImageTagOfImageData("", good)));
        // A service name outside the accepted set gives 10020, while objects, fruits, plant, wine
        // and beverage succeed elsewhere in this file.
        assertEquals("10020 API_NOT_FOUND", answer(judgeImageTagOfImageData("cars", good)));
        assertEquals(EMPTY + "image_data>", answer(judgeImageTagOfImageData("objects", null)));
        assertEquals(EMPTY + "image_url>", answer(judgeImageTagOfImageUrl("wine", "")));
        // A 2x2 frame needs 6 bytes (4 luma + 2 chroma) and passes; an empty array, a zero width
        // and a negative height each fail on their own parameter.
        assertEquals("OK", judgeImageTagOfYuv("plant", new byte[6], 2, 2));
        assertEquals(EMPTY + "image_YUVData>", answer(judgeImageTagOfYuv("plant", new byte[0], 2, 2)));
        assertEquals(PARSE + "image_width>", answer(judgeImageTagOfYuv("plant", new byte[6], 0, 2)));
        assertEquals(PARSE + "image_height>", answer(judgeImageTagOfYuv("plant", new byte[6], 2, -2)));
        // isUrl accepts an upper-case scheme but rejects a local path and a URL that contains a
        // space.
        assertTrue(isUrl("HTTPS://api.example/pic/1.jpg"));
        assertFalse(isUrl("/sdcard/localPic.jpg"));
        assertFalse(isUrl("http://api.example/a b.jpg"));

        // An SDK initialised with an empty key answers through the callback with the app_key
        // error.
        final SKEyeSDK noKey = new SKEyeSDK(app);
        noKey.SKEyeSDKInit("", "test-secret");
        assertEquals(EMPTY + "app_key>", answer(once(cb -> noKey.SKEyeSDK_Image("objects", good, cb))));
        // 100 bytes cannot hold a 320x240 frame, which needs 115200, so the answer is a parse
        // error on image_YUVData.
        assertEquals(PARSE + "image_YUVData>", answer(once(cb -> sdk.SKEyeSDK_Image("objects", new byte[100], 320, 240, cb))));
    }

    // BitmapUtils 的界限: 短边 50, 长边 1024, 偏色封顶 255; SDK 的 10019, 读不出的文件 10013
    @Test
    public void bitmapUtilsLimits() throws Exception {
        // The short side decides: 49x500 is too small although its long side is large, and 50x50
        // sits exactly at the limit and passes.
        assertTrue(judgeBmpIsTooSmall(picture(49, 500, Color.RED)));
        assertFalse(judgeBmpIsTooSmall(picture(50, 50, Color.RED)));
        Bitmap fits = picture(1024, 600, Color.RED);
        // A picture whose long side is already 1024 comes back as the same object; 2048x1000 is
        // halved to 1024x500, keeping the ratio.
        assertSame(fits, getLessBmp(fits));
        Bitmap less = getLessBmp(picture(2048, 1000, Color.RED));
        assertEquals(1024, less.getWidth());
        assertEquals(500, less.getHeight());

        // Channels are scaled and capped while alpha is kept: red 200*2 = 400 caps to 255, green
        // 100*0.5 = 50, blue 50*1 = 50, alpha stays 128.
        Bitmap cast = changePicRGB(picture(2, 2, Color.argb(128, 200, 100, 50)), 2f, 0.5f, 1f);
        assertEquals(Color.argb(128, 255, 50, 50), cast.getPixel(1, 1));

        // A file with a .jpg name but text content, like the missing path below, is answered with
        // 10013.
        String text = Files.write(new File(app.getCacheDir(), "note.jpg").toPath(), "not a picture".getBytes()).toString();
        // A 4000x150 picture passes the size checks yet is expected to answer 10019.
        assertEquals("10019 NO_RECOGNITION_RESULT", answer(once(cb -> sdk.SKEyeSDK_Image("objects", picture(4000, 150, Color.RED), cb))));
        assertEquals("10013 INVALID_IMAGE_URL_ERROR", answer(sdk.SKEyeSDK_Image("objects", text)));
        assertEquals("10013 INVALID_IMAGE_URL_ERROR", answer(once(cb -> sdk.SKEyeSDK_Image("7", "objects", "/no/such/file.jpg", cb))));
    }

    // 服务器没有回答: 识别替身去取的图片在本机一个只收不答的端口上, SDK 等到超时给 10002
    @Test
    public void noAnswerFromTheServer() throws Exception {
        // Port 0 lets the system pick a free port. The socket never accepts, so a connection waits
        // in the backlog of 5 with no reply until the SDK times out. The stub.bind property can
        // override the bind address, and try-with-resources frees the port afterwards.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName(System.getProperty("stub.bind", "127.0.0.1")))) {
            String url = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/pic.jpg";
            assertEquals("10002 NETWORK_REQUEST_TIMEOUT", answer(sdk.SKEyeSDK_Image("objects", url)));
        }
    }

    // SKEyeSDKInit 的 device_info: 取不到的 IMEI、系统版本、机型用占位词
    @Test
    public void deviceInfoFallbacks() throws Exception {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // A null device id, an empty model and a null release version are each replaced by a
        // fallback in the device_info string.
        shadowOf(phone).setDeviceId(null);
        ShadowBuild.setModel("");
        ShadowBuild.setVersionRelease(null);
        sdk.SKEyeSDKInit("test-key", "test-secret");
        // deviceInfo is private, so it is read by reflection.
        assertEquals("<unknownDevice|AndroidunknownSystemType|unknownDeviceType|Va1.0.4>", ReflectionHelpers.getField(sdk, "deviceInfo"));
        // Android 10 起普通应用取 IMEI 抛 SecurityException: 同样用占位词, 不让初始化失败
        shadowOf(phone).setDeviceId("860000000000001");
        // With the phone-state permission removed, the id lookup fails even though an id is set;
        // initialisation must still succeed and produce the same fallback string.
        shadowOf(phone).setReadPhoneStatePermission(false);
        sdk.SKEyeSDKInit("test-key", "test-secret");
        assertEquals("<unknownDevice|AndroidunknownSystemType|unknownDeviceType|Va1.0.4>", ReflectionHelpers.getField(sdk, "deviceInfo"));
    }
}
