/*
 * Robolectric tests for the user, avatar, feedback, settings and login screens, run against
 * StubServer. setUp starts the server and has LoginManager fetch a user. It waits until a uid is
 * saved and keeps that uid in snUid, so the login tests can check that the uid changes. The
 * private helpers wrap the shadow APIs: await polls through TestSupport.waitFor, next and
 * awaitStarted read the activities the app started, opens clicks a view and checks which activity
 * starts, and shows samples a drawable's centre colour.
 */
package com.lordelin.identifiar;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelin.identifiar.Utils.BmpUtils;
import com.lordelin.identifiar.Utils.SelectorFactory;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.interfaces.Constant;
import com.lordelin.identifiar.login.LoginManager;
import com.lordelin.identifiar.setting.AboutUsActivity;
import com.lordelin.identifiar.setting.ChangeIconActivity;
import com.lordelin.identifiar.setting.FeedbackActivity;
import com.lordelin.identifiar.setting.LoginActivity;
import com.lordelin.identifiar.setting.SettingActivity;
import com.lordelin.identifiar.setting.UserActivity;
import com.lordelin.identifiar.setting.UserAgreementActivity;
import com.lordelin.identifiar.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User screen, avatar, feedback, settings, login and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    /**
     * The application from RuntimeEnvironment; its shadow records started activities and holds the
     * content resolver and package manager that the tests feed.
     */
    private Application app;
    /**
     * The uid saved by the login in setUp; each successful login test asserts the saved uid
     * differs from it afterwards.
     */
    private String snUid;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // getUserBean finishes asynchronously, so the saved uid is awaited instead of read at
        // once, and setUp fails after 10 seconds without one.
        LoginManager.getUserBean(app);
        await(() -> !sp("uid").isEmpty());
        snUid = sp("uid");
    }

    /**
     * Reads a string from the SP_NAME_USER preferences, giving an empty string for an unset key.
     */
    private static String sp(String key) {
        return (String) SharedPreferencesUtil.getParam("SP_NAME_USER", key, "");
    }

    private static void await(TestSupport.Condition c) throws InterruptedException {
        // Fails the test unless the condition holds within 10 seconds.
        assertTrue(TestSupport.waitFor(10000, c));
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent next() {
        // Pops the next recorded started intent, or gives null when none is queued, so each call
        // consumes one.
        return shadowOf(app).getNextStartedActivity();
    }

    private void awaitStarted(Class<?> clz) throws InterruptedException {
        Intent[] i = new Intent[1];
        // The lambda keeps each polled intent, so the assertion checks the one that ended the
        // wait.
        await(() -> (i[0] = next()) != null);
        assertEquals(clz.getName(), i[0].getComponent().getClassName());
    }

    private static void idle(int ms) {
        // Moves the main looper clock forward by ms and runs whatever falls due, with no real
        // sleep.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** the picture's centre is near colour (JPEG is lossy) */
    private static boolean shows(ImageView iv, int colour) {
        Drawable d = iv.getDrawable();
        // Gives false while there is no drawable or no intrinsic size, e.g. before an image load
        // completes, so await keeps polling.
        if (d == null || d.getIntrinsicWidth() <= 0) return false;
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The sum of absolute channel differences must stay under 30; e.g. a sampled (42,158,93)
        // against (40,160,90) gives 2+2+3 = 7, a match.
        return Math.abs(Color.red(c) - Color.red(colour)) + Math.abs(Color.green(c) - Color.green(colour))
                + Math.abs(Color.blue(c) - Color.blue(colour)) < 30;
    }

    /**
     * The click has to start an activity synchronously; otherwise next() returns null and
     * getComponent throws NullPointerException.
     */
    private Intent opens(Activity a, int id, Class<?> clz) {
        a.findViewById(id).performClick();
        Intent i = next();
        assertEquals(clz.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** rename (empty, unchanged, special chars refused; tap elsewhere cancels; commit); each row opens its screen */
    @Test
    public void userScreenRenamesAndOpensItsRows() throws Exception {
        UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
        EditText et = a.findViewById(R.id.et_user_edit_name);
        TextView commit = a.findViewById(R.id.tv_user_commit_name);
        String old = sp("nickname");
        assertEquals(old, text(a, R.id.tv_user_name));

        // Tapping the shown name reveals the edit row, prefilled with the current name, and commit
        // stays disabled until the text is non-empty, valid and different.
        a.findViewById(R.id.ll_user_show_name_root).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_user_edit_name_root).getVisibility());
        assertEquals(old, et.getText().toString());
        assertFalse(commit.isEnabled());
        et.setText("");
        assertFalse(commit.isEnabled());
        // A name containing # is refused with a toast and keeps commit disabled.
        et.setText("我的#名字");
        assertEquals("昵称只能由汉字，字母，数字组成", ShadowToast.getTextOfLatestToast());
        assertFalse(commit.isEnabled());
        et.setText("别的名字");
        assertTrue(commit.isEnabled());
        // Tapping the screen root outside the edit row hides it and leaves the displayed name as
        // it was.
        a.findViewById(R.id.ll_user_root).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ll_user_edit_name_root).getVisibility());
        assertEquals(old, text(a, R.id.tv_user_name));

        // twelve characters
        String newName = "新名字" + (100000000 + new Random().nextInt(899999999));
        // 100000000 plus nextInt(899999999) is always nine digits, so three characters plus the
        // number make the longest name allowed.
        a.findViewById(R.id.ll_user_show_name_root).performClick();
        et.setText(newName);
        commit.performClick();
        // The displayed name changes at once, while the saved preference is only updated after the
        // success toast.
        assertEquals(newName, text(a, R.id.tv_user_name));
        awaitToast("修改成功");
        assertEquals(newName, sp("nickname"));
        // the server kept it: a new login brings it back
        SharedPreferencesUtil.setParam("SP_NAME_USER", "nickname", "");
        // The saved nickname was cleared just before, so this await shows that the value came back
        // from the server through getUserBean and not from the old preference.
        LoginManager.getUserBean(app);
        await(() -> newName.equals(sp("nickname")));
        // refused (expired login): the server's msg, and the saved name is shown again
        String stale = sp("token");
        StubServer.expireToken(sp("uid"));
        a.findViewById(R.id.ll_user_show_name_root).performClick();
        et.setText("没存上的名字");
        commit.performClick();
        awaitToast("登录信息已失效，请重新登录");
        // After the refusal, the displayed name goes back to the saved one.
        assertEquals(newName, text(a, R.id.tv_user_name));
        await(() -> !stale.equals(sp("token")));

        opens(a, R.id.tv_user_to_set, SettingActivity.class);
        // The icon passes the saved head_image URL to ChangeIconActivity under this extra key.
        Intent icon = opens(a, R.id.civ_user_icon, ChangeIconActivity.class);
        assertEquals(sp("head_image"), icon.getStringExtra("UserActivity 2 ChangeIconActivity headImgUrl"));
        opens(a, R.id.tv_user_feedback, FeedbackActivity.class);
        opens(a, R.id.tv_user_about_us, AboutUsActivity.class);
        a.findViewById(R.id.tv_user_evaluate).performClick();
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The rating row opens a market: URI for the app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        a.findViewById(R.id.tv_user_recommend_friend).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ImageView share = ShadowDialog.getLatestDialog().findViewById(R.id.iv_to_share);
        // The share dialog's image loads asynchronously, so its drawable is awaited before the
        // test ends.
        await(() -> share.getDrawable() != null);
    }

    /** pick from the gallery, upload; the user screen shows it on return, and so does ChangeIconActivity */
    @Test
    public void changeAvatarFromGallery() throws Exception {
        ActivityController<UserActivity> user = Robolectric.buildActivity(UserActivity.class).setup();
        Intent toIcon = opens(user.get(), R.id.civ_user_icon, ChangeIconActivity.class);
        // The user screen is paused and stopped as it would be beneath ChangeIconActivity, so
        // restart().resume() later runs its return path.
        user.pause().stop();

        ChangeIconActivity c = Robolectric.buildActivity(ChangeIconActivity.class, toIcon).setup().get();
        c.findViewById(R.id.tv_change_icon_pick).performClick();
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // the gallery answers with a picture
        int colour = Color.rgb(40, 160, 90);
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG encoding gives the content resolver real image bytes to serve for the picked URI.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Once the stream is registered, the resolver returns these bytes when the app opens the
        // picked URI.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        String oldHead = sp("head_image");
        // Delivers the gallery result straight to the activity, as if the picker had returned this
        // URI.
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        awaitToast("修改成功");
        assertFalse(sp("head_image").equals(oldHead));
        assertTrue(sp("head_image").startsWith("https://api.example/pic/"));
        // The upload passes through lossy JPEG, so shows compares the centre colour within a
        // tolerance instead of exactly.
        assertTrue(shows((ImageView) c.findViewById(R.id.iv_change_icon), colour));
        c.findViewById(R.id.tv_change_icon_back).performClick();
        assertTrue(c.isFinishing());

        user.restart().resume();
        await(() -> shows((ImageView) user.get().findViewById(R.id.civ_user_icon), colour));
        // Moves the clock 600 ms forward before the icon is clicked a second time.
        idle(600);
        Intent toIconAgain = opens(user.get(), R.id.civ_user_icon, ChangeIconActivity.class);
        ChangeIconActivity again = Robolectric.buildActivity(ChangeIconActivity.class, toIconAgain).setup().get();
        await(() -> shows((ImageView) again.findViewById(R.id.iv_change_icon), colour));
    }

    /** n/300, 1..300 characters enable commit; a refusal toasts its msg and stays; success closes */
    @Test
    public void feedbackCountsAndSends() throws Exception {
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText et = a.findViewById(R.id.et_set_feedback);
        TextView commit = a.findViewById(R.id.tv_feedback_commit);
        assertFalse(commit.isEnabled());
        // new char[301] holds 301 NUL characters, each replaced by 字, one over the 300 limit;
        // substring(1) then gives exactly 300.
        String many = new String(new char[301]).replace('\0', '字');
        et.setText(many);
        assertEquals("301/300", text(a, R.id.tv_set_feedback_count));
        assertFalse(commit.isEnabled());
        et.setText(many.substring(1));
        assertEquals("300/300", text(a, R.id.tv_set_feedback_count));
        assertTrue(commit.isEnabled());
        et.setText("");
        assertFalse(commit.isEnabled());

        String token = sp("token");
        StubServer.expireToken(sp("uid"));
        et.setText("拍照识别很好用");
        // The counter is the text length over 300, so these seven characters show 7/300.
        assertEquals("7/300", text(a, R.id.tv_set_feedback_count));
        commit.performClick();
        awaitToast("登录信息已失效，请重新登录");
        // A refusal leaves the screen open, so the text can be sent again.
        assertFalse(a.isFinishing());
        // after 9001 the app logs in again by serial
        await(() -> !token.equals(sp("token")));

        // A fresh screen, opened after the new login, whose submission succeeds and finishes it.
        FeedbackActivity b = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) b.findViewById(R.id.et_set_feedback)).setText("希望能认出更多东西");
        b.findViewById(R.id.tv_feedback_commit).performClick();
        awaitToast("提交成功");
        assertTrue(b.isFinishing());
    }

    /** shutter sound off stays off on the next start; cache size; clear, then "already clean" */
    @Test
    public void settingsSwitchesAndCache() throws Exception {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox kaka = a.findViewById(R.id.cb_kaka_setting);
        // Both switches start checked for a fresh install.
        assertTrue(kaka.isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.cb_play_mp3)).isChecked());
        kaka.performClick();
        assertFalse(kaka.isChecked());

        // a picture the viewer saved
        Bitmap noise = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        // Random pixels from a fixed seed hardly compress, so the saved file passes 100000 bytes
        // and the cache size is clearly above zero.
        Random r = new Random(1);
        for (int y = 0; y < 800; y++) for (int x = 0; x < 800; x++) noise.setPixel(x, y, 0xff000000 | r.nextInt());
        BmpUtils.savePicToSdCard(noise, Constant.CACHE_PATH, "苹果_1");
        long bytes = 0;
        for (File f : new File(Constant.CACHE_PATH).listFiles()) bytes += f.length();
        assertTrue(bytes > 100000);

        // A new SettingActivity reads the switch again, which shows that the unchecked state was
        // saved.
        SettingActivity b = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((CheckBox) b.findViewById(R.id.cb_kaka_setting)).isChecked());
        assertTrue(((CheckBox) b.findViewById(R.id.cb_play_mp3)).isChecked());
        // The expected text is the byte count in MB rounded to two decimals, e.g. 1500000 bytes is
        // 1.43051 MB, 143 after rounding, so 1.43M.
        assertEquals(Math.round(bytes / 1024f / 1024f * 100) / 100f + "M", text(b, R.id.tv_setting_cache_size).trim());
        b.findViewById(R.id.rl_setting_clear).performClick();
        assertEquals("清理成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(Constant.CACHE_PATH).listFiles().length);
        // Zero bytes give 0/100f, which prints as 0.0M.
        assertEquals("0.0M", text(b, R.id.tv_setting_cache_size).trim());
        idle(600);
        // A second clear finds nothing to remove and toasts the already-clean message, leading
        // space included.
        b.findViewById(R.id.rl_setting_clear).performClick();
        assertEquals(" 已经很干净了！", ShadowToast.getTextOfLatestToast());
    }

    /** phone check, get_code and countdown, wrong code, the stand-in's SMS code logs in and opens UserActivity; agreement */
    @Test
    public void loginWithPhoneCode() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The agreement link opens UserAgreementActivity before anything is typed.
        opens(a, R.id.tv_app_agreement, UserAgreementActivity.class);

        EditText phone = a.findViewById(R.id.et_phone);
        TextInputLayout phoneLayout = a.findViewById(R.id.til_phone);
        TextView getCode = a.findViewById(R.id.tv_login_get_code);
        TextView login = a.findViewById(R.id.tv_login_login);
        // A seven-digit partial number shows no error, while an 11-digit number starting 12 shows
        // one and leaves get-code disabled.
        phone.setText("1391234");
        assertNull(phoneLayout.getError());
        phone.setText("12912345678");
        assertEquals("请填写正确的手机号码!", String.valueOf(phoneLayout.getError()));
        assertFalse(getCode.isEnabled());
        String tel = "139" + (10000000 + new Random().nextInt(89999999));
        phone.setText(tel);
        assertNull(phoneLayout.getError());
        assertTrue(getCode.isEnabled());

        getCode.performClick();
        awaitToast("验证码已发送至您手机");
        // 首次计时跳动时 Robolectric 的钟可能还没走: 60s 或 59s, 一秒后少一秒
        int left = Integer.parseInt(getCode.getText().toString().replace("s后重发", ""));
        assertTrue(left == 59 || left == 60);
        // One simulated second later the count has dropped by exactly one and the button is still
        // disabled.
        idle(1000);
        assertEquals((left - 1) + "s后重发", getCode.getText().toString());
        assertFalse(getCode.isEnabled());

        String sms = StubServer.lastCode(tel);
        EditText code = a.findViewById(R.id.et_auth_code);
        // Picks a code that differs from the issued one: 11111 if the issued code is 00000,
        // otherwise 00000.
        code.setText(sms.equals("00000") ? "11111" : "00000");
        assertTrue(login.isEnabled());
        login.performClick();
        awaitToast("Error: 验证码错误");
        assertFalse(a.isFinishing());
        code.setText(sms);
        idle(600);
        login.performClick();
        awaitStarted(UserActivity.class);
        assertTrue(a.isFinishing());
        // The code login replaces the uid from setUp and ends login by serial number.
        assertFalse(snUid.equals(sp("uid")));
        assertFalse(LoginManager.isLoginBySN());

        // After a full simulated minute the countdown is over, and the button shows its initial
        // label and is enabled again.
        idle(60000);
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
    }

    /**
     * Registers a package with the shadow package manager, so the app sees it as installed with
     * the given signatures.
     */
    private void install(String pkg, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = signatures;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** QQ login; toast without QQ */
    @Test
    public void loginWithQQ() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.iv_login_qq).performClick();
        assertEquals("您尚未安装QQ，请先下载安装", ShadowToast.getTextOfLatestToast());

        // The QQ package is installed with no signatures, and that is enough for the QQ login to
        // go through.
        install("com.tencent.mobileqq");
        idle(600);
        a.findViewById(R.id.iv_login_qq).performClick();
        awaitStarted(UserActivity.class);
        assertTrue(a.isFinishing());
        assertTrue(sp("nickname").startsWith("QQ用户"));
        assertFalse(snUid.equals(sp("uid")));
        assertFalse(LoginManager.isLoginBySN());
    }

    /** WeChat: the auth request; the answer logs in via access_token and userinfo; cancel, denied */
    @Test
    public void loginWithWeChat() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.iv_login_wechat).performClick();
        assertEquals("您尚未安装微信，请先下载安装", ShadowToast.getTextOfLatestToast());

        // WeChat installed, with the signature the SDK checks
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        install("com.tencent.mm", new Signature((String) f.get(null)));
        idle(600);
        a.findViewById(R.id.iv_login_wechat).performClick();
        Intent req = next();
        assertEquals("com.tencent.mm", req.getComponent().getPackageName());
        // Rebuilds the SendAuth request from the started intent's extras, to check the scope and
        // state the app asked for.
        SendAuth.Req sent = new SendAuth.Req(req.getExtras());
        assertEquals("snsapi_userinfo", sent.scope);
        assertEquals("login_state", sent.state);

        // A random code on each run; respond always returns state login_state, which matches the
        // request.
        WXEntryActivity w = respond(BaseResp.ErrCode.ERR_OK, "code" + new Random().nextInt(1000000));
        awaitStarted(UserActivity.class);
        assertTrue(w.isFinishing());
        assertTrue(sp("nickname").startsWith("微信用户"));
        assertFalse(snUid.equals(sp("uid")));
        assertFalse(LoginManager.isLoginBySN());

        // Each error code finishes WXEntryActivity and shows its own toast.
        assertTrue(respond(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
        assertEquals("登录取消", ShadowToast.getTextOfLatestToast());
        assertTrue(respond(BaseResp.ErrCode.ERR_AUTH_DENIED, null).isFinishing());
        assertEquals("登录拒绝", ShadowToast.getTextOfLatestToast());
        assertTrue(respond(BaseResp.ErrCode.ERR_SENT_FAILED, null).isFinishing());
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
    }

    /** WeChat hands the SendAuth.Resp to WXEntryActivity; the intent is built by the SDK's MMessageActV2 */
    private WXEntryActivity respond(int errCode, String code) {
        // Builds the answer WeChat would send: a bundle holding the serialized Resp plus the token
        // key, handed to MMessageActV2.send together with the target activity.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "login_state";
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = b;
        // The wrapped application answers getPackageName with com.tencent.mm, so anything
        // MMessageActV2 reads from this context names WeChat as the sender.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The intent that MMessageActV2 started is taken from the shadow queue and used to launch
        // WXEntryActivity.
        return Robolectric.buildActivity(WXEntryActivity.class, next()).setup().get();
    }

    /** nickname: Chinese, letters, digits only; 12 characters allowed, 13 refused */
    @Test
    public void nicknameRules() throws Exception {
        // isSpecialChar accepts Chinese, Latin letters, digits and the empty string, and refuses a
        // space, ASCII and full-width punctuation, an underscore and an emoji surrogate pair.
        for (String ok : new String[]{"小明Tom2024", ""}) assertFalse(ok, Utils.isSpecialChar(ok));
        for (String bad : new String[]{"小 明", "小明!", "小明，", "Tom_1", "小明\uD83D\uDE00"}) {
            assertTrue(bad, Utils.isSpecialChar(bad));
        }
        UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
        a.findViewById(R.id.ll_user_show_name_root).performClick();
        EditText et = a.findViewById(R.id.et_user_edit_name);
        TextView commit = a.findViewById(R.id.tv_user_commit_name);
        // Twelve Chinese characters enable commit, and thirteen toast the limit; the same boundary
        // holds for Latin letters, so the limit counts characters whatever their script.
        et.setText("一二三四五六七八九十甲乙");
        assertTrue(commit.isEnabled());
        // Clearing earlier toasts makes sure the next assertion sees the toast raised by the
        // thirteenth character.
        ShadowToast.reset();
        et.setText("一二三四五六七八九十甲乙丙");
        assertEquals("昵称最多12个字！", ShadowToast.getTextOfLatestToast());
        assertFalse(commit.isEnabled());
        et.setText("abcdefghijklm");
        assertFalse(commit.isEnabled());
        et.setText("abcdefghijkl");
        assertTrue(commit.isEnabled());
    }

    /** mobile number and five-digit code rules (login needs both, whichever comes first) */
    @Test
    public void phoneAndCodeRules() {
        // Accepted numbers are 11 digits starting with 1 and then 3 or 9; a 12 start, a non-1
        // start, 10 or 12 digits, a letter and a +86 prefix are refused.
        for (String ok : new String[]{"13912345678", "19912345678"}) assertTrue(ok, Utils.isMobileNum(ok));
        for (String bad : new String[]{"12912345678", "23912345678", "1391234567", "139123456789", "1391234567a", "+8613912345"}) {
            assertFalse(bad, Utils.isMobileNum(bad));
        }
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = a.findViewById(R.id.et_phone);
        EditText code = a.findViewById(R.id.et_auth_code);
        TextInputLayout codeLayout = a.findViewById(R.id.til_auth_code);
        TextView login = a.findViewById(R.id.tv_login_login);
        // Four digits show no error, and six show the five-digit error.
        code.setText("1234");
        assertNull(codeLayout.getError());
        code.setText("123456");
        assertEquals("请输入5位正确验证码!", String.valueOf(codeLayout.getError()));
        code.setText("12345");
        // Login is enabled only when both fields are valid, whichever is typed last: a valid code
        // alone, a six-digit code or a ten-digit phone keep it disabled.
        assertFalse(login.isEnabled());
        phone.setText("13912345678");
        assertTrue(login.isEnabled());
        code.setText("123456");
        assertFalse(login.isEnabled());
        phone.setText("1391234567");
        code.setText("12345");
        assertFalse(login.isEnabled());
    }

    /** SelectorFactory: disabled colour whatever the setter order; SharedPreferencesUtil by type */
    @Test
    public void selectorAndPreferenceTypes() {
        // The two builders set the same colours in opposite orders, and both lists must resolve
        // the empty state set to grey and state_enabled to red.
        ColorStateList first = SelectorFactory.newColorSelector().setDisabledColor(Color.GRAY).setDefaultColor(Color.RED).create();
        ColorStateList last = SelectorFactory.newColorSelector().setDefaultColor(Color.RED).setDisabledColor(Color.GRAY).create();
        for (ColorStateList c : new ColorStateList[]{first, last}) {
            assertEquals(Color.GRAY, c.getColorForState(new int[]{}, 0));
            assertEquals(Color.RED, c.getColorForState(new int[]{android.R.attr.state_enabled}, 0));
        }
        // Each row holds a key, the value to store and the default for an unset key; the values
        // cover String, Integer, Boolean, Float and Long, and 1L << 40 is beyond the int range.
        Object[][] values = {{"s", "文字", ""}, {"i", 42, 0}, {"b", false, true}, {"f", 1.5f, 0f}, {"l", 1L << 40, 0L}};
        for (Object[] v : values) SharedPreferencesUtil.setParam("SP_TEST", (String) v[0], v[1]);
        for (Object[] v : values) {
            // assertEquals on boxed values also compares their types, so a value read back as a
            // different type, such as Integer for Long, fails.
            assertEquals(v[1], SharedPreferencesUtil.getParam("SP_TEST", (String) v[0], v[2]));
            // an unset key gives the default
            assertEquals(v[2], SharedPreferencesUtil.getParam("SP_TEST", "none", v[2]));
        }
    }
}
