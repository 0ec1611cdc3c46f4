/*
 * Drives the first-run guide, home screen, version check, dialog results, network-loss handling
 * and token renewal under Robolectric against StubServer. setUp starts the server and registers
 * the shutter sound; tearDown puts the server's edition back to version code 1. Helpers read the
 * stored token and uid from shared preferences, poll up to five seconds for asynchronous answers,
 * and pop started activities from the shadow application queue. They also build DialogActivity
 * instances by hand, because Robolectric only records started Intents and does not launch them.
 * Tests that need a token call login first.
 */
package com.lordelin.identifiar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.home.GuideActivity;
import com.lordelin.identifiar.home.HomeActivity;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.login.LoginManager;
import com.lordelin.identifiar.setting.DialogActivity;
import com.lordelin.identifiar.setting.FeedbackActivity;
import com.lordelin.identifiar.setting.UserActivity;
import com.lordelin.identifiar.setting.UserAgreementActivity;
import com.lordelin.identifiar.sevices.NetWorkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import stub.server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 首次启动、主页、版本检查、对话框与断网、token 过期 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The Robolectric application, fetched again for each test; every Intent, service and
     * preference lookup in these tests goes through it.
     */
    private Application app;

    @Before
    public void setUp() {
        // The server must be up before anything posts a request, including login and HomeActivity
        // creation.
        StubServer.start();
        // The application is fetched before the media info is registered because the resource URI
        // is built from its package name; ShadowMediaPlayer needs a MediaInfo for that URI (here
        // 300 ms long, no preparation delay) or preparing the player fails.
        app = RuntimeEnvironment.getApplication();
        // 宿主: 快门声的媒体信息 (CameraFragment 准备播放器)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                + app.getPackageName() + "/" + R.raw.kaka)), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        // Runs after each test because homeTabsAndNewerVersion and dialogResultsAndNetworkLoss
        // raise the server's edition above the installed version code; this restores version code
        // 1 with name 1.0.
        StubServer.setEdition(1, "1.0", "当前已是最新版本");
    }

    /**
     * Reads one string from the SP_NAME_USER preferences and defaults to the empty string, so
     * callers can test emptiness or compare tokens without null checks.
     */
    private static String user(String key) {
        return (String) SharedPreferencesUtil.getParam("SP_NAME_USER", key, "");
    }

    /** 序列号登录, 等 token 存下 */
    private String login() throws Exception {
        // The token may not be stored yet when this call returns, so the poll below waits for it
        // before it is read.
        LoginManager.getUserBean(app);
        until(() -> !user("token").isEmpty());
        return user("token");
    }

    /**
     * Polls the condition for up to 5000 ms through TestSupport.waitFor and fails the test if it
     * never becomes true.
     */
    private static void until(TestSupport.Condition condition) throws Exception {
        assertTrue(TestSupport.waitFor(5000, condition));
    }

    private String next() {
        // Pops the next started activity, so each call consumes one recorded Intent; with none
        // recorded the result is null and getComponent throws.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** 等网络回答后打开的对话框 */
    private Intent dialogStarted() throws Exception {
        // Peeks first so the wait does not consume the Intent, then pops it and checks that it
        // targets DialogActivity.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private DialogActivity dialog(String msg, String ok) {
        // Builds the dialog from the same extras a caller would send, then checks that the message
        // and OK label appear as given.
        Intent intent = new Intent(app, DialogActivity.class).putExtra("DIALOG_MSG", msg).putExtra("DIALOG_OK", ok);
        DialogActivity d = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        assertEquals(msg, ((TextView) d.findViewById(R.id.tv_dialog_msg)).getText().toString());
        assertEquals(ok, ((TextView) d.findViewById(R.id.tv_dialog_ok)).getText().toString());
        return d;
    }

    // 引导两页, 下一步, 用户协议, 进入主页; 序列号登录; 再次启动直接进主页
    @Test
    public void firstRunShowsGuideThenLaterLaunchGoesHome() throws Exception {
        // The launcher Intent from the manifest, used again for the second launch.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        ImageView dot1 = guide.findViewById(R.id.iv_point1), dot2 = guide.findViewById(R.id.iv_point2);
        assertEquals(0, pager.getCurrentItem());

        // Next on the first page moves the pager to page 1 and swaps the dots: the second becomes
        // oval_guide and the first oval_guide_grey. Drawables are compared by constant state
        // because each getDrawable call returns a new instance.
        pager.findViewById(R.id.guide1_tv_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(app.getDrawable(R.drawable.oval_guide).getConstantState(), dot2.getDrawable().getConstantState());
        assertEquals(app.getDrawable(R.drawable.oval_guide_grey).getConstantState(), dot1.getDrawable().getConstantState());

        // The agreement link opens UserAgreementActivity and leaves the guide open; enter then
        // starts HomeActivity and finishes the guide.
        pager.findViewById(R.id.tv_guide_agreement).performClick();
        assertEquals(UserAgreementActivity.class.getName(), next());
        pager.findViewById(R.id.guide2_tv_enter).performClick();
        assertEquals(HomeActivity.class.getName(), next());
        assertTrue(guide.isFinishing());
        // Both token and uid must be stored before the relaunch below is checked.
        until(() -> !user("token").isEmpty() && !user("uid").isEmpty());

        // After the first run, a relaunch finishes the guide at once and goes straight to
        // HomeActivity.
        GuideActivity again = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), next());
        // Gives pending background work half a second to settle before the test ends.
        TestSupport.settle(500);
    }

    // 三个标签与图标, 相机标签选中, "i" 按钮, NetWorkService 随主页起停; 服务器版本更新时弹 "立即更新"
    @Test
    public void homeTabsAndNewerVersion() throws Exception {
        // Logs in so the version check runs with a token, then sets the server's edition one
        // version code above the installed app, e.g. installed 3 gives server 4, so an update
        // dialog is expected.
        login();
        StubServer.setEdition(Utils.getAPPVersionCode(app) + 1, "9.9", "发现新版本");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Creating HomeActivity must start NetWorkService as the first recorded service.
        assertEquals(NetWorkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        TabLayout tabs = home.findViewById(R.id.home_tab);
        assertEquals(3, tabs.getTabCount());
        // Tab 1 starts selected, so its icon is homepage_selected while tabs 0 and 2 show their
        // plain icons.
        assertEquals(1, tabs.getSelectedTabPosition());
        int[] icons = {R.drawable.collection, R.drawable.homepage_selected, R.drawable.kankan};
        for (int i = 0; i < 3; i++) {
            ImageView icon = tabs.getTabAt(i).getCustomView().findViewById(R.id.iv_tab);
            // getCurrent resolves a state-list drawable to the drawable for the view's current
            // state; sameAs compares pixels because the two bitmaps are separate objects.
            Bitmap shown = ((BitmapDrawable) icon.getDrawable().getCurrent()).getBitmap();
            assertTrue(shown.sameAs(((BitmapDrawable) app.getDrawable(icons[i])).getBitmap()));
        }

        // The version answer arrives asynchronously, so the test waits for the dialog Intent and
        // then builds the dialog itself to click update.
        assertEquals("发现新版本", dialogStarted().getStringExtra("DIALOG_MSG"));
        dialog("发现新版本", "立即更新").findViewById(R.id.tv_dialog_ok).performClick();
        // Update must open a VIEW Intent on the market details URI for this package.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        tabs.getTabAt(0).select(); // 两个标签各自的回调见 expiredTokenLogsInAgain
        // Selecting tab 0 marks its custom icon view as selected.
        assertTrue(tabs.getTabAt(0).getCustomView().findViewById(R.id.iv_tab).isSelected());

        home.findViewById(R.id.iv_home_to_i).performClick();
        assertEquals(UserActivity.class.getName(), next());

        // With equal version codes, a fresh HomeActivity must start nothing. The two-second settle
        // gives the version answer time to arrive, and every earlier Intent was already popped, so
        // null means no new dialog.
        StubServer.setEdition(Utils.getAPPVersionCode(app), "1.0", "当前已是最新版本");
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.settle(2000);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Destroying the first home screen must stop NetWorkService.
        controller.destroy();
        assertEquals(NetWorkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // DialogActivity 的结果; 断网时 NetWorkService 与 OkGoUtils 弹网络对话框, "去设置"; 网络回来请求照常
    @Test
    public void dialogResultsAndNetworkLoss() throws Exception {
        // Three dialogs with the same texts are needed because each one finishes after its single
        // action.
        DialogActivity ok = dialog("确定删除？", "删除"), cancel = dialog("确定删除？", "删除"), back = dialog("确定删除？", "删除");
        ok.findViewById(R.id.tv_dialog_ok).performClick();
        // The OK path sends its label back in the DIALOG_OK extra of the result Intent.
        assertEquals("删除", shadowOf(ok).getResultIntent().getStringExtra("DIALOG_OK"));
        cancel.findViewById(R.id.tv_dialog_cancel).performClick();
        back.onBackPressed();
        // OK gives RESULT_OK, while cancel and back both give RESULT_CANCELED, and all three
        // dialogs finish.
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(ok.isFinishing() && cancel.isFinishing() && back.isFinishing());

        login();
        // A newer edition is set so that the update dialog, once the network returns, shows that
        // requests go through again.
        StubServer.setEdition(Utils.getAPPVersionCode(app) + 1, "9.9", "发现新版本");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored after the outage.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The service is created but not started; the test expects it to react to the connectivity
        // broadcast sent below.
        ServiceController<NetWorkService> service = Robolectric.buildService(NetWorkService.class).create();
        // A null active network is how the shadow reports no connection; the broadcast makes
        // listeners check again.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent lost = dialogStarted();
        assertEquals("去设置", lost.getStringExtra("DIALOG_OK"));
        dialog(lost.getStringExtra("DIALOG_MSG"), "去设置").findViewById(R.id.tv_dialog_ok).performClick();
        // The settings button must open the wireless settings screen.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // 断网时主页的请求都不发出, 各弹网络对话框, 没有 "立即更新"
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // After 1.5 s every recorded Intent is drained. There must be at least one, and every
        // label must be 去设置, so no request reached the update answer.
        TestSupport.settle(1500);
        List<String> labels = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            labels.add(i.getStringExtra("DIALOG_OK"));
        }
        assertFalse(labels.isEmpty());
        assertEquals(Collections.singleton("去设置"), new HashSet<>(labels));

        // Restores the saved network info, then cycles the activity through restart and resume;
        // the test expects the version check to run again and bring up 立即更新.
        shadowOf(cm).setActiveNetworkInfo(online);
        home.pause().stop().restart().resume();
        assertEquals("立即更新", dialogStarted().getStringExtra("DIALOG_OK"));
        // This test created the service itself, so it also destroys it.
        service.destroy();
    }

    // 经主页两个标签的回调: 9001 时重新登录存下新 token, 之后的请求成功
    @Test
    public void expiredTokenLogsInAgain() throws Exception {
        // Keeps the first token so the first renewal can be detected.
        final String old = login();
        String uid = user("uid");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for the home screen's initial requests to finish before the token is expired, so
        // that those requests are not the ones that get 9001.
        TestSupport.settle(1500);
        StubServer.expireToken(uid);

        TabLayout tabs = home.findViewById(R.id.home_tab);
        tabs.getTabAt(0).select(); // 收藏页刷新 -> 9001 -> 重新登录
        until(() -> !user("token").equals(old));
        final String fresh = user("token");
        tabs.getTabAt(1).select(); // 相机页刷新历史, 它还拿着旧 token -> 9001 -> 再登录
        until(() -> !user("token").equals(fresh));
        // Renewal keeps the same uid; only the token changes.
        assertEquals(uid, user("uid"));

        // A request after both renewals must succeed: the feedback screen finishes and shows the
        // success toast.
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_set_feedback)).setText("识别得很准");
        feedback.findViewById(R.id.tv_feedback_commit).performClick();
        until(feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    // OkGoUtils: 空正文当 404 交给 onFailCode; 请求失败 (错误的 HTTP 状态) 也交给 onFailCode; 9001 交给 onFailCode 并重新登录
    @Test
    public void okGoUtilsFailCodes() throws Exception {
        final String token = login();
        final List<String> answers = new ArrayList<>();
        // Records each callback either as ok or as code plus message, so each answer can be
        // checked by its index.
        SKBeanCallBack record = new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                answers.add("ok");
            }

            @Override
            public void onFailCode(int code, String msg) {
                answers.add(code + " " + msg);
            }
        };
        // The server answers the next edition request with an empty body.
        StubServer.answerEmpty("edition");
        OkGoUtils.postSkByOkGo("edition", BaseBean.class, params(token), record);
        until(() -> answers.size() == 1);
        assertEquals("404 get json is NULL", answers.get(0));
        OkGoUtils.postSkByOkGo("no_such_branch", BaseBean.class, params(token), record);
        until(() -> answers.size() == 2);
        assertEquals("404 网络请求异常", answers.get(1));

        // Neither 404 case may trigger a new login, so the token stays the same.
        assertEquals(token, user("token"));

        // A token the server does not know gives 9001; the renewal that follows replaces the
        // stored token, and the test waits for that last.
        OkGoUtils.postSkByOkGo("edition", BaseBean.class, params("stale"), record);
        until(() -> answers.size() == 3);
        assertEquals("9001 登录信息已失效，请重新登录", answers.get(2));
        until(() -> !user("token").equals(token));
    }

    private static SKMapCallBack params(final String token) {
        // The uid is read from preferences each time getParams runs, but the token is fixed when
        // the callback is built. This lets a test send a stale token together with the real uid.
        return new SKMapCallBack() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", user("uid"));
                map.put("token", token);
                return map;
            }
        };
    }
}
