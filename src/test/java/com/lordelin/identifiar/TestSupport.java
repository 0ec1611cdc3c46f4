package com.lordelin.identifiar;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/**
 * 测试辅助: 网络回调由后台线程投递到主线程, 这里让主线程边跑边等.
 */
public final class TestSupport {

    public interface Condition {
        boolean met();
    }

    /** 让主线程跑一段时间, 处理期间到达的网络回调 */
    public static void settle(long millis) throws InterruptedException {
        waitFor(millis, new Condition() {
            public boolean met() {
                return false;
            }
        });
    }

    /** 让主线程跑, 直到条件成立 (最多 millis 毫秒); 返回条件是否成立 */
    public static boolean waitFor(long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return condition.met();
    }
}
