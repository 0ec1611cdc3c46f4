/*
 * Launches the app the way a launcher would and reports what appears on screen. The test reads the
 * launch intent from the package manager and starts that activity through Robolectric. It lets the
 * main looper run for three seconds so posted network callbacks land, then prints each visible
 * text on the window and saves a PNG of the decor view. StubServer is started before any activity
 * code runs.
 */
package com.lordelin.identifiar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import stub.server.StubServer;

/**
 * 启动入口 (不在普通测试里跑): mvn -q test -Dtest=Start
 * Robolectric 是这里的宿主: 按清单里的启动项打开应用, 等主线程安定, 打印屏幕上的文字, 截图存到 target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Sends Android log output to standard output, so it appears in the console next to the
        // printed texts.
        ShadowLog.stream = System.out;
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is found by the launch component's name, so whichever activity the manifest
        // marks for launch is the one started; asSubclass throws ClassCastException if that class
        // is not an Activity.
        Class<? extends Activity> clz = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(clz, launch).setup().get();
        TestSupport.settle(3000);

        System.out.println("==== " + clz.getSimpleName() + " ====");
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing the view onto a canvas over
        // it produces the screenshot.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== 截图: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Depth-first walk in child order: a view that is hidden or has no visible rectangle ends
        // the walk for its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {   // 只打印窗口里看得见的
            return;
        }
        // TextViews with empty text are skipped, so only labels with content are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
