/*
 * Drives HomeActivity and its CameraFragment under Robolectric against StubServer. Preview frames
 * are pushed through the shadow camera's preview callback, and the shutter, album, torch and
 * switch buttons are clicked. Assertions then read the animation area, the history list, the
 * shadow media players and the server's printed log. setUp starts the server, logs in a new user,
 * registers a back and a front camera, gives every MediaPlayer a 600 ms clip and collects each
 * player's shadow. Most tests first call startWithPermissions, which grants PERMS, builds the
 * activity, finds the fragment, hooks the animation area and fires surfaceCreated, so a camera
 * exists before frames are fed.
 */
package com.lordelin.identifiar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordelin.identifiar.Utils.BmpUtils;
import com.lordelin.identifiar.beans.SKBean.CollectBean;
import com.lordelin.identifiar.home.CameraFragment;
import com.lordelin.identifiar.home.HomeActivity;
import com.lordelin.identifiar.setting.DialogActivity;
import com.lordelin.identifiar.setting.SettingActivity;
import com.lordelin.identifiar.views.CTextView;
import com.lordelin.identifiar.views.LineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.IntBinaryOperator;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 相机页与它依赖的规则 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Plain 0xRRGGBB values with no alpha byte. frame() and nv21() split them into channels with
     * shifts, and isColour accepts any pixel within 47 of them per channel, so decoded pixels only
     * need to land near these values.
     */
    private static final int RED = 0xE02020, BLUE = 0x2040E0, GREEN = 0x20C040, YELLOW = 0xF0E020;
    /**
     * KAKA is the raw resource URI played on a shutter click, and AUDIO is the reading clip
     * expected after a red photo. played() compares these exact strings with each player's data
     * source.
     */
    private static final String KAKA = "android.resource://com.lordelin.identifiar/" + R.raw.kaka,
            AUDIO = "https://api.example/audio/hongse.wav";
    /**
     * Granted on the application shadow before start() in most tests, and again in the permission
     * test just before it answers the second request.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private Application app;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private CameraFragment fragment;
    private View root;
    private PrintStream out0;
    /**
     * Collects every line printed through the replaced System.out. StringBuffer's methods are
     * synchronized, so appends from any thread and the toString in asked() never interleave within
     * a call.
     */
    private final StringBuffer serverLog = new StringBuffer();
    /**
     * Filled only by the hierarchy listener that start() installs, and never cleared, so tests
     * compare sizes taken before and after a step.
     */
    private final List<String> shown = new ArrayList<>();      // 浮出过的名字与其中心
    /**
     * centres.get(i) belongs to shown.get(i): the view's centre in the animation area's
     * coordinates, taken at the moment it was added.
     */
    private final List<float[]> centres = new ArrayList<>();
    /**
     * One shadow per MediaPlayer the app creates, in creation order, added by the create listener
     * set in setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The original stream is kept so that tearDown can put it back. Otherwise, later classes
        // running in the same JVM would keep printing into this instance's buffer.
        out0 = System.out;
        // Only println(String) is overridden, so output printed any other way never reaches
        // serverLog. Autoflush stays on so the console still shows each line.
        System.setOut(new PrintStream(out0, true) {             // 替身服务器的日志
            @Override
            public void println(String x) {
                serverLog.append(x).append('\n');
                super.println(x);
            }
        });
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loginNewUser();
        // These ids are what the switch test reads back from getLastOpenedCameraId.
        // CameraInfo.facing 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT.
        for (int id = 0; id < 2; id++) {                        // 0 后置, 1 前置
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Every data source reports a 600 ms duration with no preparation delay, so a prepared
        // player can start and finish within the looper time the tests idle.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600, 0));
        // Shadows are kept rather than players because played() needs the shadow's state and data
        // source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // Restores the stream replaced in setUp, which also stops capturing into serverLog.
        System.setOut(out0);
    }

    /** 每三帧一次识别, 等待时有扫描标记, 名字浮出后移除; DravoTro 点选或滑动换识别服务 */
    @Test
    public void liveRecognitionFloatsNamesAndTheGalleryPicksTheService() throws Exception {
        startWithPermissions();
        feed(frame(RED), 4);                                 // 第1帧发出, 第4帧时还在等
        // A single LineView is expected in the animation area while that one request is still out.
        assertEquals(1, count(LineView.class));
        // The name reaches shown through the hierarchy listener when its CTextView is added, not
        // when the server answers, hence the polling wait.
        assertTrue(TestSupport.waitFor(5000, () -> shown.contains("红色")));
        // The first request goes to the "objects" service before the gallery is touched.
        assertTrue(asked("objects"));
        assertEquals(0, count(CTextView.class) + count(LineView.class));   // 动画结束即移除

        ViewGroup gallery = root.findViewById(R.id.dravotro);
        assertTrue(gallery.getChildCount() < 10);             // 只建屏幕上的几项
        // childAt returns the item spanning x, so x=160 reads the selected item: it shows
        // R.drawable.all and is scaled 1.2, while the item at x=80 is half transparent.
        assertTrue(showsImage(childAt(gallery, 160), R.drawable.all));
        assertEquals(1.2f, childAt(gallery, 160).getScaleX(), 0.01f);
        assertEquals(0.5f, childAt(gallery, 80).getAlpha(), 0.01f);

        touch(gallery, 240, 240);                             // 点右边的植物
        assertTrue(showsImage(childAt(gallery, 160), R.drawable.plant));
        feed(frame(RED), 3);
        // shown.size()==2 checks that the answer from the plant service also floated a name, one
        // name per recognition so far.
        assertTrue(TestSupport.waitFor(5000, () -> asked("plant") && shown.size() == 2));
        touch(gallery, 240, 160);                             // 向左拖一项: 酒
        assertTrue(showsImage(childAt(gallery, 160), R.drawable.alcohol));
        feed(frame(RED), 3);
        assertTrue(TestSupport.waitFor(5000, () -> asked("wine")));
    }

    /** 新用户对着红色拍照: 快门声, 历史最上是红色和它的缩略图, 播放读音 */
    @Test
    public void shutterRecordsThePhotoOnTopOfTheHistory() throws Exception {
        startWithPermissions();
        // The click below needs a name already floated, so the wait comes first.
        feed(frame(RED), 2);
        assertTrue(TestSupport.waitFor(5000, () -> shown.contains("红色")));
        // performClick is used directly here because there was no earlier click within the 500 ms
        // window that click() guards against.
        root.findViewById(R.id.view_click_take_photo).performClick();
        // Only the state at this moment counts: STARTED or PLAYBACK_COMPLETED.
        assertTrue(played(KAKA));
        // topName reads the first laid-out row, so the record must be both in the adapter and
        // drawn.
        assertTrue(TestSupport.waitFor(8000, () -> "红色".equals(topName())));
        assertTrue(played(AUDIO));
        ImageView thumb = history().getChildAt(0).findViewById(R.id.iv_icon_last_pic);
        // The thumbnail loads later, so the check polls. centrePixel draws the view into a bitmap
        // and samples its middle.
        assertTrue(TestSupport.waitFor(5000, () -> isColour(centrePixel(thumb), RED)));
    }

    /** 在设置里关掉快门声与读音, 回到相机页拍照: 照常记录, 两个都不播 */
    @Test
    public void soundsFollowTheSettingSwitches() throws Exception {
        startWithPermissions();
        // The two check boxes in SettingActivity flip the switches that the camera page reads
        // after it resumes.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.cb_kaka_setting).performClick();
        settings.findViewById(R.id.cb_play_mp3).performClick();
        // HomeActivity goes through the lifecycle as if the user came back from settings. After
        // that, the preview surface is torn down and created again.
        controller.pause().stop().restart().start().resume();
        surface(true);
        feed(frame(RED), 1);
        root.findViewById(R.id.view_click_take_photo).performClick();
        assertTrue(TestSupport.waitFor(8000, () -> "红色".equals(topName())));
        // Both players are checked only after the record appears, so any playback that the photo
        // would trigger has already had its chance to start.
        assertFalse(played(KAKA));
        assertFalse(played(AUDIO));
    }

    /** 相册选图, 裁剪到 /sdcard/localPic.jpg, 识别, 上传, 历史刷新; 取消时提示 */
    @Test
    public void albumPictureIsCroppedRecognisedAndRecorded() throws Exception {
        startWithPermissions();
        ShadowActivity sa = shadowOf(activity);
        root.findViewById(R.id.home_btn_go_pic_album).performClick();
        // Each getNextStartedActivityForResult call removes and returns the oldest pending start,
        // so the pops follow the order in which the app started them.
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The only check on this URI is that it is passed on as the crop intent's data.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop output always goes to this fixed file URI, which cropOutput then backs with
        // image bytes.
        assertEquals("file:///sdcard/localPic.jpg", out.toString());
        // From here on, the content resolver serves a 480x480 green JPEG whenever the app opens
        // that URI.
        cropOutput(out, GREEN);
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(TestSupport.waitFor(8000, () -> "绿色".equals(topName())));

        // click() idles 600 ms first, because the album button was already clicked in this test.
        click(root.findViewById(R.id.home_btn_go_pic_album));
        // RESULT_CANCELED with a null intent is the case that shows the cancel toast.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("操作取消", ShadowToast.getTextOfLatestToast());
    }

    /** 预览帧的识别还没回来时从相册裁好一张图: 那个回调不回收相册的图, 它照样识别、上传 */
    @Test
    public void albumPictureWhileAFrameIsStillRecognised() throws Exception {
        startWithPermissions();
        // With holdVision, StubServer does not answer recognition until releaseVision, so the red
        // frame's request is still pending while the album result is handled.
        StubServer.holdVision();
        feed(frame(RED), 1);
        assertTrue(StubServer.visionHeld());
        cropOutput(Uri.parse("file:///sdcard/localPic.jpg"), GREEN);
        // The result is delivered straight to the fragment: this test started no album or crop
        // activity, so ShadowActivity has nothing to answer.
        fragment.onActivityResult(162, Activity.RESULT_OK, new Intent());   // 裁剪的结果
        StubServer.releaseVision();
        // Green on top shows that the album picture was still recognised and recorded after the
        // frame's answer came back.
        assertTrue(TestSupport.waitFor(8000, () -> "绿色".equals(topName())));
    }

    /** 手电只在后置相机开关并换图; 切换前后相机; 从前置回来重建 surface 后是后置, 手电可用 */
    @Test
    public void torchOnTheBackCameraOnlyAndCameraSwitch() throws Exception {
        startWithPermissions();
        View torch = root.findViewById(R.id.home_btn_light), change = root.findViewById(R.id.home_btn_switch_camera);
        // turnTorchOn may take two clicks, because the first one can leave the initial flash mode
        // without reaching torch mode.
        turnTorchOn(torch);
        assertTrue(sameImage(torch.getBackground(), R.drawable.lighter_selected));
        click(torch);
        assertFalse(torchOn());
        assertTrue(sameImage(torch.getBackground(), R.drawable.lighter));

        click(change);
        // On the front camera the torch button is dimmed to 0.3 alpha, and a click on it only
        // shows the forbidden toast.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0.3f, torch.getAlpha(), 0.01f);
        click(torch);
        assertEquals(app.getString(R.string.lighter_forbidden), ShadowToast.getTextOfLatestToast());
        click(change);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1f, torch.getAlpha(), 0.01f);

        // Switching to the front camera and then recreating the surface opens the back camera
        // again with the torch at full alpha.
        click(change);
        surface(true);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1f, torch.getAlpha(), 0.01f);
        // Cleared so that a null latest toast proves turnTorchOn raised none.
        ShadowToast.reset();
        turnTorchOn(torch);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** 权限经 fragment 申请: 拒绝则出对话框, 其 "设置权限" 打开应用设置; 再问时允许, 相机打开 */
    @Test
    public void permissionsAskedThroughTheFragment() throws Exception {
        // No permissions are granted here, so a request is expected once the surface is created.
        start();
        surface(false);
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED for each of the three permissions.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{-1, -1, -1});   // 拒绝
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        DialogActivity d = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        assertEquals("设置权限", ((TextView) d.findViewById(R.id.tv_dialog_ok)).getText().toString());
        d.findViewById(R.id.tv_dialog_ok).performClick();
        // The dialog's result is passed back by hand, because Robolectric does not route results
        // between separately built activities.
        shadowOf(activity).receiveResult(dialog, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Still no camera after the denial.
        assertNull(camera());

        // A second surfaceCreated asks again. Permissions are granted on the application shadow
        // before the answer arrives, so any check made while handling it passes.
        surface(true);
        ask = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(PERMS);
        // new int[3] holds three zeros, which is PERMISSION_GRANTED for each permission.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[3]);   // 允许
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    /** 拍照时预览帧的旧 image_id 结果才回来: 丢掉, 只记这次拍照的 */
    @Test
    public void lateAnswerForAnOlderImageIdIsDropped() throws Exception {
        startWithPermissions();
        feed(frame(RED), 1);                                 // 预览帧的请求 (旧 id)
        waitSenderIdle();                                     // 结果已回, 主线程还没处理
        // The blue frame and the shutter click happen while the red answer is still queued on the
        // main looper.
        feed(frame(BLUE), 1);
        root.findViewById(R.id.view_click_take_photo).performClick();
        waitSenderIdle();                                     // 拍照 (新 id) 的结果也回了
        assertTrue(TestSupport.waitFor(8000, () -> "蓝色".equals(topName())));
        // Exactly one history entry: the late red answer neither floated a name nor created a
        // record.
        assertEquals(1, history().getAdapter().getCount());
        assertFalse(shown.contains("红色"));
    }

    /** 看不出主色的照片没有名字: 以 "未知" 上传, 历史里没有星 */
    @Test
    public void aPhotoWithNoNameIsRecordedAsUnknown() throws Exception {
        startWithPermissions();
        // Twelve stripes of distinct colours, each 1/12 of the width, so no single colour
        // dominates the frame.
        feed(frame(0xFF0000, 0xFF8000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0x8000FF, 0xFF00C0, 0x804000, 0x000000, 0xFFFFFF, 0x808080), 1);
        root.findViewById(R.id.view_click_take_photo).performClick();
        assertTrue(TestSupport.waitFor(8000, () -> "未知".equals(topName())));
        assertTrue(shown.isEmpty());
        // The unknown record's row hides its star entirely.
        assertEquals(View.GONE, history().getChildAt(0).findViewById(R.id.iv_star_shoucang1).getVisibility());
    }

    /** yuv2Bitmap: 后置转 +90°, 前置转 -90° 再镜像; 从前置回来重建 surface 后又按后置 */
    @Test
    public void photosAreTurnedAndMirroredPerCamera() throws Exception {
        startWithPermissions();
        // Back camera: the red top-left quarter of the frame ends up top-right in the uploaded
        // 480x640 photo, which is a +90° turn.
        assertEquals("右上", redCornerOfPhoto());
        click(root.findViewById(R.id.home_btn_switch_camera));
        // Front camera: the -90° turn followed by the mirror puts the red quarter bottom-right.
        assertEquals("右下", redCornerOfPhoto());
        surface(true);
        assertEquals("右上", redCornerOfPhoto());
    }

    /** 五种颜色的帧: 每次浮出四个名字; 每个名字的中心都在动画区域内 */
    @Test
    public void fourNamesAtMostAndInsideTheAnimationArea() throws Exception {
        startWithPermissions();
        View area = root.findViewById(R.id.fl_anim_root);
        // Twelve rounds give the floated names many placements to check against the area.
        for (int i = 0; i < 12; i++) {
            int before = shown.size();
            // Five stripes, the last near-black, and each recognition must float exactly four
            // names.
            feed(frame(RED, BLUE, GREEN, YELLOW, 0x202020), 3);
            assertTrue(TestSupport.waitFor(5000, () -> shown.size() > before));
            assertEquals(4, shown.size() - before);
        }
        for (float[] c : centres) {
            assertTrue(c[0] + "," + c[1], c[0] >= 0 && c[0] <= area.getWidth() && c[1] >= 0 && c[1] <= area.getHeight());
        }
    }

    /** BmpUtils: 识别图长边不超过上限, 拍照时另给原尺寸图; 转 90° 交换宽高; 镜像左右互换 */
    @Test
    public void bmpUtilsSizes() {
        byte[] nv21 = frame(RED, BLUE);
        // With false and a limit of 1024, the 640x480 frame is already within the limit, so it
        // keeps its size and no second bitmap comes back.
        Bitmap[] preview = BmpUtils.yuv2BitmapForSKSDK2(false, nv21, 640, 480, 1024);
        assertEquals("640x480", size(preview[0]));
        assertNull(preview[1]);
        // With true and a limit of 320, the long edge of 640 becomes 320 (giving 320x240), and
        // element 1 is the full-size 640x480 image.
        Bitmap[] photo = BmpUtils.yuv2BitmapForSKSDK2(true, nv21, 640, 480, 320);
        assertEquals("320x240 640x480", size(photo[0]) + " " + size(photo[1]));
        // Pixel (10,10) lies in the left stripe, which is red.
        assertTrue(isColour(photo[1].getPixel(10, 10), RED));
        assertEquals("480x640", size(BmpUtils.rotateBitmap(photo[1], 90f)));
        // Mirroring swaps left and right, so (10,10) now falls in the blue right stripe.
        Bitmap mirrored = BmpUtils.mirrorBmp(photo[1]);
        assertEquals("640x480", size(mirrored));
        assertTrue(isColour(mirrored.getPixel(10, 10), BLUE));
    }

    // ---------------- 辅助 ----------------

    private void start() {
        // setup() takes the activity through create, start, resume and visible. The idle
        // afterwards runs any work the activity and its fragments posted.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        idleFor(1000);
        // If more than one CameraFragment is attached, the last one in the list is kept.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CameraFragment) fragment = (CameraFragment) f;
        }
        root = fragment.getView();
        ((ViewGroup) root.findViewById(R.id.fl_anim_root)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof CTextView) {
                    shown.add(((TextView) child).getText().toString());
                    // The centre is getX/getY plus half of the layout-param width and height, read
                    // at the moment of adding.
                    centres.add(new float[]{child.getX() + child.getLayoutParams().width / 2f,
                            child.getY() + child.getLayoutParams().height / 2f});
                }
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    private void startWithPermissions() {
        // Permissions are granted before the activity exists, unlike in
        // permissionsAskedThroughTheFragment, which answers a request instead.
        shadowOf(app).grantPermissions(PERMS);
        start();
        surface(false);
    }

    /** 宿主建好预览 surface (recreate: 先拆掉) */
    private void surface(boolean recreate) {
        // The surface holder comes from Robolectric's SurfaceView shadow. Calling its registered
        // callbacks is what makes the surface appear to the fragment.
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) root.findViewById(R.id.history_sfv_camera)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : h.getCallbacks()) {
            // For each callback, destroy comes before create, the order a real surface goes
            // through when it is rebuilt.
            if (recreate) cb.surfaceDestroyed(h);
            cb.surfaceCreated(h);
        }
    }

    /** 裁剪的输出: out 处是一张 480x480 纯 colour 色的 JPEG */
    private void cropOutput(Uri out, int colour) {
        // The alpha byte is ORed in, because the colour constants carry none and the fill would
        // otherwise be transparent.
        Bitmap bmp = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF000000 | colour);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        // The supplier returns a fresh stream on every open, so the app can read the URI more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(out, () -> new ByteArrayInputStream(jpg.toByteArray()));
    }

    /** 应用打开的相机 */
    private Camera camera() throws Exception {
        // Returns whatever mCamera holds, including null, which the permission test relies on
        // after a denial.
        Field f = CameraFragment.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        return (Camera) f.get(fragment);
    }

    private void feed(byte[] nv21, int frames) throws Exception {
        // camera() is read again for each frame, so a camera reopened between frames still
        // receives the data. invokePreviewCallback hands the bytes to the app's registered
        // callback.
        for (int i = 0; i < frames; i++) shadowOf(camera()).invokePreviewCallback(nv21);
    }

    /** 等发送线程做完识别请求, 其间主线程不处理结果 */
    private void waitSenderIdle() throws InterruptedException {
        // Polls every 20 ms for up to 8 s. Only loopers whose thread class name ends in
        // $SendImgThread are checked, and the main looper is never idled here, so answers stay
        // queued.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            boolean idle = true;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l.getThread().getClass().getName().endsWith("$SendImgThread") && !shadowOf(l).isIdle()) idle = false;
            }
            if (idle) return;
            Thread.sleep(20);
        }
        throw new AssertionError("识别请求没有结束");
    }

    /** 拍左上四分之一红的一帧, 返回上传的照片里红色所在的角 */
    private String redCornerOfPhoto() throws Exception {
        // Red in the top-left quarter (x<320, y<240) of the 640x480 frame, blue elsewhere.
        feed(nv21((x, y) -> x < 320 && y < 240 ? RED : BLUE), 1);
        idleFor(600);
        // The newest picture URL before the shot. A change in it shows that this photo was
        // uploaded and listed.
        String before = newestPicture();
        root.findViewById(R.id.view_click_take_photo).performClick();
        assertTrue(TestSupport.waitFor(8000, () -> !before.equals(newestPicture())));
        Bitmap b;
        try (InputStream in = new URL(newestPicture()).openStream()) {
            b = BitmapFactory.decodeStream(in);
        }
        assertEquals("480x640", size(b));
        for (int i = 0; i < 4; i++) {
            // Samples the centre of each quarter: i%2 picks x 120 or 360, and i/2 picks y 160 or
            // 480. For example, i=1 reads (360,160), the top-right quarter.
            if (isColour(b.getPixel(120 + i % 2 * 240, 160 + i / 2 * 320), RED)) return new String[]{"左上", "右上", "左下", "右下"}[i];
        }
        // null when no quarter is red, which then fails the caller's assertEquals.
        return null;
    }

    /** 替身服务器记下的: 这个识别服务收到过请求 */
    private boolean asked(String service) {
        // Matches the service name followed by a full-width colon anywhere in the captured output.
        return serverLog.toString().contains(service + "：");
    }

    private ListView history() {
        return root.findViewById(R.id.history_lv_panel);
    }

    private String newestPicture() {
        // Returns an empty string for an empty list so that before.equals works; otherwise, the
        // src of adapter item 0.
        return history().getCount() == 0 ? "" : ((CollectBean.DataBean) history().getItemAtPosition(0)).getPicture().getSrc();
    }

    /** 历史面板最上面一行的名字 */
    private String topName() {
        View row = history().getChildAt(0);
        // null when no row is laid out yet, so "红色".equals(topName()) is false instead of
        // throwing.
        return row == null ? null : ((TextView) row.findViewById(R.id.tv_item_name)).getText().toString();
    }

    private boolean played(String source) {
        for (ShadowMediaPlayer p : players) {
            // DataSource.toDataSource is applied to both sides so the strings compare alike. A
            // prepared but unstarted player does not count.
            if (DataSource.toDataSource(source).equals(p.getDataSource())
                    && EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(p.getState())) return true;
        }
        return false;
    }

    private boolean torchOn() throws Exception {
        // Reads the parameters of whichever camera is open at the moment.
        return Camera.Parameters.FLASH_MODE_TORCH.equals(camera().getParameters().getFlashMode());
    }

    /** 宿主的闪光灯默认 auto: 第一下先关, 第二下才开 */
    private void turnTorchOn(View torch) throws Exception {
        click(torch);
        // A second click only if the first did not reach torch mode; either way, the torch must be
        // on afterwards.
        if (!torchOn()) click(torch);
        assertTrue(torchOn());
    }

    private void click(View v) {
        idleFor(600);                                         // BaseFragment 不理 500 ms 内的第二次点击
        v.performClick();
        // A short idle so that work posted by the click runs before the caller asserts.
        idleFor(100);
    }

    private int count(Class<?> type) {
        ViewGroup area = root.findViewById(R.id.fl_anim_root);
        int n = 0;
        // Counts only direct children of the animation area that are instances of type.
        for (int i = 0; i < area.getChildCount(); i++) n += type.isInstance(area.getChildAt(i)) ? 1 : 0;
        return n;
    }

    /** 横坐标 x 处的那一项 */
    private static View childAt(ViewGroup g, int x) {
        View v = null;
        // Keeps the last child, in index order, whose left edge is at or before x. With children
        // laid out left to right, that is the one spanning x.
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getLeft() <= x) v = g.getChildAt(i);
        return v;
    }

    private boolean showsImage(View item, int res) {
        return sameImage(((ImageView) item.findViewById(R.id.iv_item_gallery)).getDrawable(), res);
    }

    private boolean sameImage(Drawable d, int res) {
        // Drawables loaded from the same resource share one ConstantState, while each getDrawable
        // call returns a new object, so the states are compared instead.
        return d.getConstantState() == app.getResources().getDrawable(res, null).getConstantState();
    }

    /** 在 from 按下, 慢慢移到 to, 停一下再抬起 */
    private static void touch(View v, float from, float to) {
        // All events share downTime t. The event times make a slow drag: halfway at 20 ms, arrived
        // at 40 ms, held until 300 ms, and lifted at 350 ms.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        if (from != to) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, to, y, 0));
            // The repeated MOVE at the target after a pause means the lift follows a stop rather
            // than motion.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, to, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 350, MotionEvent.ACTION_UP, to, y, 0));
        // One second of main-looper time for any animation or posted work the touch started.
        idleFor(1000);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** NV21 640x480, 按 colours 从左到右等分成竖条 */
    private static byte[] frame(int... colours) {
        // The stripe index is x*n/640. With four colours, x=0..159 gets colours[0], 160..319 gets
        // colours[1], and so on; integer division keeps the index in 0..n-1.
        return nv21((x, y) -> colours[x * colours.length / 640]);
    }

    private static byte[] nv21(IntBinaryOperator colourAt) {
        int w = 640, h = 480;
        // NV21: a w*h Y plane, then w*h/2 bytes of interleaved V,U, one pair per 2x2 block. For
        // 640x480 that is 460800 bytes.
        byte[] d = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = colourAt.applyAsInt(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                // Integer BT.601 luma. For 0xE02020: 66*224 + 129*32 + 25*32 + 128 = 19840, 19840
                // >> 8 = 77, so Y = 93.
                d[y * w + x] = (byte) (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8));
                // Chroma comes only from the top-left pixel of each 2x2 block.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Chroma row y/2 starts at w*h + (y/2)*w, and an even x addresses the pair
                    // shared by columns x and x+1.
                    int uv = w * h + y / 2 * w + x;
                    // NV21 stores V (Cr) first, then U (Cb).
                    d[uv] = (byte) (128 + ((112 * r - 94 * g - 18 * b + 128) >> 8));
                    d[uv + 1] = (byte) (128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8));
                }
            }
        }
        return d;
    }

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    private static int centrePixel(View v) {
        // Draws the view at its current size, so the view must already be laid out with a non-zero
        // size.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    private static boolean isColour(int pixel, int rgb) {
        // Each channel must be within 47 of the target, loose enough for the YUV and JPEG round
        // trips. For red 0xE02020, the red channel accepts 177 to 255.
        return Math.abs(Color.red(pixel) - (rgb >> 16 & 255)) < 48 && Math.abs(Color.green(pixel) - (rgb >> 8 & 255)) < 48
                && Math.abs(Color.blue(pixel) - (rgb & 255)) < 48;
    }
}
