/*
 * Keeps the Robolectric main looper running while a test waits for work that background threads
 * post to it, and gives shortcuts that reach the backend as the saved user. waitFor is the core
 * loop, settle is waitFor with a condition that is never met, and runFrames also steps the looper
 * clock and draws frames. post sends a request through OkGoUtils and blocks on its callback, and
 * loginNewUser and upload build on post.
 */
package com.lordelin.identifiar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.interfaces.SKStringCallBack;
import com.lordelin.identifiar.login.LoginManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 测试辅助: 网络回调由后台线程投递到主线程, 这里让主线程边跑边等.
 */
public final class TestSupport {

    /**
     * Polled predicate, checked on the calling thread right after each looper idle.
     */
    public interface Condition {
        boolean met();
    }

    /** 让主线程跑一段时间, 处理期间到达的网络回调 */
    public static void settle(long millis) throws InterruptedException {
        // With a condition that never holds, waitFor becomes a fixed wait of millis that returns
        // false.
        waitFor(millis, new Condition() {
            public boolean met() {
                return false;
            }
        });
    }

    /** 让主线程跑, 直到条件成立 (最多 millis 毫秒); 返回条件是否成立 */
    public static boolean waitFor(long millis, Condition condition) throws InterruptedException {
        // The loop idles and checks before it sleeps, so a condition that already holds returns at
        // once, and a zero or negative millis still gets one pass.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // A last idle and check after the deadline catch a callback posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.met();
    }

    /**
     * 像 waitFor, 但主线程的钟每步走 20 ms (动画、点击间隔按它算), 并把 screen 的窗口画一帧
     * (Robolectric 自己不画, 靠 computeScroll 推进的动画如 SlidingUpPanelLayout 才会走); screen 可为 null
     */
    public static boolean runFrames(long millis, Activity screen, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // idleFor moves the looper clock 20 ms per pass, so delayed posts and animations
            // advance in simulated time as well as in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (screen != null) {
                View root = screen.getWindow().getDecorView();
                // Drawing the decor view into a throwaway bitmap runs computeScroll, which steps
                // the animations that only advance while drawing.
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            if (condition.met()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return condition.met();
    }

    /** 保存的 uid / token */
    public static String user(String key) {
        return (String) SharedPreferencesUtil.getParam("SP_NAME_USER", key, "");
    }

    /** 以保存的用户经 OkGoUtils.postSkByOkGo 请求后台, kv 为其余字段; 断言回 code 0 */
    public static <T extends BaseBean> T post(String branch, Class<T> clz, String... kv) throws InterruptedException {
        final Map<String, String> params = new HashMap<>();
        params.put("uid", user("uid"));
        params.put("token", user("token"));
        // kv is read as key,value pairs, so an odd length throws ArrayIndexOutOfBoundsException on
        // the last key, and a pair that repeats uid or token replaces the saved value.
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        // Success adds the bean and a failing code adds null, so the list becomes non-empty either
        // way and the wait ends on a refusal too; the next assertion then tells the two apart.
        final List<BaseBean> answer = new ArrayList<>();
        OkGoUtils.postSkByOkGo(branch, clz, new SKMapCallBack() {
            public Map<String, String> getParams() {
                return params;
            }
        }, new SKBeanCallBack() {
            public void onSuccess(BaseBean b) {
                answer.add(b);
            }

            public void onFailCode(int code, String msg) {
                answer.add(null);
            }
        });
        assertTrue(branch, waitFor(10000, () -> !answer.isEmpty()));
        assertTrue(branch + " 失败", answer.get(0) != null);
        return clz.cast(answer.get(0));
    }

    /** 用一个新手机号登录 (get_code, LoginManager.loginByTelCode): 一个没有任何记录的新用户 */
    public static void loginNewUser() throws InterruptedException {
        // nextInt(89999999) plus 10000000 lies in 10000000..99999998, so every number is 139
        // followed by eight digits, eleven digits in all.
        String tel = "139" + (10000000 + new Random().nextInt(89999999));
        post("get_code", BaseBean.class, "tel", tel);
        final String[] result = new String[1];
        // StubServer.lastCode(tel) yields the code issued by the get_code post just above, so that
        // post has to come first.
        LoginManager.loginByTelCode("tel", tel, StubServer.lastCode(tel), new SKStringCallBack() {
            public void getResult(String r) {
                result[0] = r;
            }
        });
        assertTrue(waitFor(10000, () -> result[0] != null));
        assertEquals("OK", result[0]);
    }

    /** 像拍照后那样上传一张纯色图片 (64x48), 归入 name */
    public static void upload(String name, int color) throws InterruptedException {
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        post("upload", BaseBean.class, "pic", Utils.bmp2Base64String(bmp), "type_name", name, "position", "");
    }
}
