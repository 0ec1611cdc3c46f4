/*
 * Covers the history panel, the favourites tab, the picture viewer, sharing, the web detail page
 * and bean parsing. Data is seeded on StubServer through TestSupport.upload, post and collect,
 * usually before HomeActivity is built. setUp starts the server, gives the kaka resource and the
 * hongse.wav URL fixed player durations, and logs in a new user. Waits go through run, which hands
 * the activity and a condition to TestSupport.runFrames for a time budget. await asserts the
 * condition within 5 s, and settle lets 800 ms of app clock pass so that taps made right after
 * animations are not treated as repeats.
 */
package com.lordelin.identifiar;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.beans.SKBean.CollectBean;
import com.lordelin.identifiar.beans.SKBean.DetailBean;
import com.lordelin.identifiar.beans.SKBean.PictureBean;
import com.lordelin.identifiar.home.HistoryPicActivity;
import com.lordelin.identifiar.home.HomeActivity;
import com.lordelin.identifiar.home.WebActivity;
import com.lordelin.identifiar.interfaces.Constant;
import com.lordelin.identifiar.setting.DialogActivity;
import com.lordelin.identifiar.setting.UserActivity;
import com.lordelin.identifiar.views.ExpandView;
import com.lordelin.identifiar.wxapi.WXEntryActivity;
import com.lzy.okgo.OkGo;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dispatcher;
import stub.server.StubServer;

import static com.lordelin.identifiar.TestSupport.post;
import static com.lordelin.identifiar.TestSupport.upload;
import static com.lordelin.identifiar.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 历史面板、收藏、看大图、分享、网页详情及它们依靠的规则 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // 宿主的一部分：快门声与读音的时长
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.lordelin.identifiar/" + R.raw.kaka), new ShadowMediaPlayer.MediaInfo(300, 0));
        // 600 ms for the reading clip that the speaker row plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://api.example/audio/hongse.wav"), new ShadowMediaPlayer.MediaInfo(600, 0));
        TestSupport.loginNewUser();
    }

    @After
    public void tearDown() {
        // controller is null in tests that never call startHome, such as the bean, viewer, share
        // and web page tests.
        if (controller != null) controller.pause().stop().destroy(); // 注销 "101" 接收者
    }

    private boolean run(long ms, TestSupport.Condition c) throws InterruptedException {
        // Returns whether c became true within ms. Callers that pass () -> false use it only to
        // let ms go by.
        return TestSupport.runFrames(ms, home, c);
    }

    private void await(TestSupport.Condition c) throws InterruptedException {
        assertTrue(run(5000, c));
    }

    /** 应用的钟走 800 ms：面板滑完再点，也不算连点 */
    private void settle() throws InterruptedException {
        final long start = SystemClock.uptimeMillis();
        // Measured on SystemClock.uptimeMillis with a 10 s budget; the boolean result is ignored.
        run(10000, () -> SystemClock.uptimeMillis() - start >= 800);
    }

    private ListView startHome() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        return home.findViewById(R.id.history_lv_panel);
    }

    private void selectTab(int i) {
        ((TabLayout) home.findViewById(R.id.home_tab)).getTabAt(i).select();
    }

    private Intent started() {
        return shadowOf(home).getNextStartedActivity();
    }

    private static List<CollectBean.DataBean> server(String type) throws InterruptedException {
        List<CollectBean.DataBean> all = new ArrayList<>(), l;
        // Fetches page 1, 2 and so on until a page comes back empty, concatenating the pages in
        // order.
        for (int page = 1; !(l = post("collection_list", CollectBean.class, "page", "" + page, "type", type).getData()).isEmpty(); page++) all.addAll(l);
        return all;
    }

    private static List<String> serverNames(String type) throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (CollectBean.DataBean b : server(type)) names.add(b.getType_name());
        return names;
    }

    private static void collect(String... names) throws InterruptedException {
        for (CollectBean.DataBean b : server("history")) {
            // Every history entry whose type_name is among names gets a collection_click.
            if (Arrays.asList(names).contains(b.getType_name())) post("collection_click", BaseBean.class, "collection_id", b.getId());
        }
    }

    /** 列表里全部条目的名字 */
    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        // Reads the adapter, so items scrolled off screen count too, unlike in row().
        for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add(((CollectBean.DataBean) lv.getAdapter().getItem(i)).getType_name());
        return names;
    }

    /** 屏幕上显示这个名字的行 */
    private static View row(ListView lv, String name) {
        // Only laid-out children are searched, so a name that is scrolled out of view throws
        // AssertionError.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (name.equals(text(lv.getChildAt(i), R.id.tv_item_name))) return lv.getChildAt(i);
        }
        throw new AssertionError(name);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static ViewGroup pics(View row, int line) {
        return row.findViewById(line == 1 ? R.id.ll_for_history_pic_1 : R.id.ll_for_history_pic_2);
    }

    private static void tap(ListView lv, String name, int id) {
        row(lv, name).findViewById(id).performClick();
    }

    private static boolean expanded(ListView lv, String name) {
        return row(lv, name).findViewById(R.id.ll_expand).getVisibility() == View.VISIBLE;
    }

    private static boolean starred(ListView lv, String name) {
        ImageView star = row(lv, name).findViewById(R.id.iv_star_shoucang1);
        // Starred means the star's drawable was created from R.drawable.star_selected.
        return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_selected;
    }

    /** 等请求回来、列表重画完（重画关上滑开的行），再从右向左划开这行，点露出的按钮 */
    private void swipeAndDelete(ListView lv, String name) throws InterruptedException {
        // Waits until OkGo's dispatcher has no running calls, then 100 ms more for the list to
        // redraw, since a redraw would close a row opened before it.
        final Dispatcher net = OkGo.getInstance().getOkHttpClient().dispatcher();
        run(5000, () -> net.runningCallsCount() == 0);
        run(100, () -> false);
        View row = row(lv, name), sl = row.findViewById(R.id.swipe_layout);
        long t = SystemClock.uptimeMillis();
        // Twelve events 10 ms apart, all at y=40: DOWN at x=300, ten MOVEs stepping 40 px left,
        // and UP at x=-140.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            sl.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 300 - i * 40, 40, 0));
        }
        run(500, () -> false);
        // Fully open means the swipe layout's second child has moved left by exactly the width of
        // the delete/star panel.
        assertEquals(-row.findViewById(R.id.rl_item_delete_or_star).getWidth(), ((ViewGroup) sl).getChildAt(1).getLeft());
        row.findViewById(R.id.iv_delete).performClick();
    }

    /** 历史面板 */
    @Test
    public void historyPanel() throws Exception {
        // Seven red uploads and one blue give two rows, with blue, the newest, on top.
        for (int i = 0; i < 7; i++) upload("红色", Color.RED);
        upload("蓝色", Color.BLUE);
        final ListView lv = startHome();
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        await(() -> lv.getChildCount() == 2);
        // The panel's peek height is 88 dp converted by Utils.dip2px.
        assertEquals(Utils.dip2px(88), panel.getPanelHeight());
        assertEquals(Arrays.asList("蓝色", "红色"), names(lv));
        // Lets the first layout and its animation finish, so that the tap below is not treated as
        // a repeat.
        settle();

        tap(lv, "红色", R.id.ll_name_item);
        await(() -> expanded(lv, "红色"));
        settle();
        // Expanding a row also opens the sliding panel fully.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        View red = row(lv, "红色");
        assertEquals("红色 hóng sè Red", text(red, R.id.tv_chinese_name) + " " + text(red, R.id.tv_pinyin) + " " + text(red, R.id.tv_english_name));
        // 7 张缩略图排成 6 + 1，显示更多按钮
        assertEquals("6 1 " + View.VISIBLE, pics(red, 1).getChildCount() + " " + pics(red, 2).getChildCount() + " " + red.findViewById(R.id.iv_get_more).getVisibility());

        // The seventh server picture (index 6) must be the first thumbnail of the second line, so
        // thumbnails follow the server's order six to a line.
        List<PictureBean> serverPics = post("collection_detials", DetailBean.class, "type_name", "红色").getData().getPicture();
        pics(red, 2).getChildAt(0).performClick();
        Intent next = started();
        assertEquals(serverPics.get(6).getImg_id(), ((PictureBean) next.getSerializableExtra("pictureBean")).getImg_id());

        red.findViewById(R.id.rl_baike).performClick();
        next = started();
        // getShortClassName is relative to the package, hence the leading dot.
        assertEquals(".home.WebActivity baike 红色", next.getComponent().getShortClassName() + " "
                + next.getStringExtra("branch") + " " + next.getStringExtra("type_name"));
        red.findViewById(R.id.rl_quwen).performClick();
        assertEquals("carousel", started().getStringExtra("branch"));

        final RecyclerView rv = red.findViewById(R.id.ex_recyclerView); // 猜你喜欢：头部 + 两件商品
        assertTrue(run(2000, () -> rv.getChildCount() == 3));
        rv.getChildAt(1).performClick();
        next = started();
        // A goods item opens through ACTION_VIEW with that item's URL.
        assertEquals(Intent.ACTION_VIEW + " https://h5.example/goods/101", next.getAction() + " " + next.getDataString());

        red.findViewById(R.id.rl_wupin).performClick(); // 读音：播放时喇叭换成动画
        final View gif = red.findViewById(R.id.iv_gif_speaker);
        assertTrue(run(2000, () -> gif.getVisibility() == View.VISIBLE));

        red.findViewById(R.id.iv_star_shoucang1).performClick();
        await(() -> starred(lv, "红色"));
        assertEquals(Arrays.asList("红色"), serverNames("collection"));

        tap(lv, "红色", R.id.ll_name_item); // 再点收起
        // 200 ms for the collapse; with () -> false, run always uses the whole budget.
        run(200, () -> false);
        assertFalse(expanded(lv, "红色"));

        swipeAndDelete(lv, "蓝色");
        await(() -> names(lv).equals(Arrays.asList("红色")));
        // Deleting blue from the panel removed it from the server history as well.
        assertEquals(Arrays.asList("红色"), serverNames("history"));
    }

    /** 收藏页 */
    @Test
    public void favoritesTab() throws Exception {
        // Eleven green items 物1 to 物11 plus red; the first ten are collected, so the favourites
        // list opens with its first page of ten, with 物10 on top.
        for (int i = 1; i <= 11; i++) upload("物" + i, Color.GREEN);
        upload("红色", Color.RED);
        collect("物1", "物2", "物3", "物4", "物5", "物6", "物7", "物8", "物9", "物10");
        startHome();
        final ListView fav = home.findViewById(R.id.lv_favorite);
        await(() -> fav.getAdapter().getCount() == 10);
        assertEquals("物10", names(fav).get(0));

        collect("物11"); // 选中标签时刷新
        // Tab 0 is favourites. Selecting it reloads page 1, so 物11 moves to the top, 物1 drops to
        // page 2, and the count stays at 10.
        selectTab(0);
        await(() -> names(fav).get(0).equals("物11"));
        assertEquals(10, fav.getAdapter().getCount());
        assertFalse(names(fav).contains("红色"));

        fav.fling(20000); // 滑到底加载第 2 页
        await(() -> fav.getAdapter().getCount() == 11);
        // 物1, the oldest favourite, is the only item on page 2.
        assertEquals("物1", names(fav).get(10));

        // Scrolls back up so that the 物11 row is laid out for row() to find.
        fav.smoothScrollToPosition(0);
        run(1000, () -> false);
        swipeAndDelete(fav, "物11"); // 取消收藏
        await(() -> fav.getAdapter().getCount() == 10 && !names(fav).contains("物11"));
        assertFalse(serverNames("collection").contains("物11"));
    }

    /** 第 1 页替换列表，后面的页追加，空的后页不改变列表 */
    @Test
    public void pagesReplaceAndAppend() throws Exception {
        for (int i = 1; i <= 11; i++) upload("物" + i, Color.GREEN);
        final ListView lv = startHome();
        await(() -> lv.getAdapter().getCount() == 10);
        // A fling to the bottom loads page 2, which holds only 物1.
        lv.fling(20000);
        await(() -> lv.getAdapter().getCount() == 11);
        assertEquals("物1", names(lv).get(10));
        // The next fling fetches an empty page 3, which must leave the 11 rows unchanged.
        lv.fling(20000);
        run(2000, () -> false);
        assertEquals(11, lv.getAdapter().getCount());

        upload("新", Color.BLUE);
        // Switching to tab 2 and back to tab 1 reloads page 1, which replaces all 11 rows with
        // ten, newest first.
        selectTab(2);
        selectTab(1);
        await(() -> lv.getAdapter().getCount() == 10);
        assertEquals("新", names(lv).get(0));
    }

    /** 删到剩一行时重载第 1 页，删光时面板高度为 0；收藏页删光时重载 */
    @Test
    public void deleteLeavingOneOrNoRows() throws Exception {
        upload("甲", Color.GREEN);
        upload("乙", Color.BLUE);
        final ListView lv = startHome();
        await(() -> lv.getChildCount() == 2);
        upload("丙", Color.RED); // 只在服务器上
        swipeAndDelete(lv, "乙");
        // Deleting 乙 from 乙, 甲 leaves a single row, so page 1 is reloaded and brings in 丙: 丙, 甲.
        await(() -> names(lv).equals(Arrays.asList("丙", "甲")));
        swipeAndDelete(lv, "丙");
        // Deleting 丙 again leaves one row, and the reload returns only 甲.
        await(() -> names(lv).equals(Arrays.asList("甲")));
        swipeAndDelete(lv, "甲");
        SlidingUpPanelLayout panel = home.findViewById(R.id.sliding_layout);
        // Deleting the last row sets the panel height to 0.
        await(() -> panel.getPanelHeight() == 0);
        assertEquals(0, lv.getAdapter().getCount());

        upload("甲", Color.GREEN);
        upload("乙", Color.BLUE);
        collect("甲", "乙");
        selectTab(0);
        final ListView fav = home.findViewById(R.id.lv_favorite);
        await(() -> names(fav).equals(Arrays.asList("乙", "甲")));
        // 丙 is collected on the server after the favourites list has loaded.
        upload("丙", Color.RED);
        collect("丙");
        swipeAndDelete(fav, "乙");
        run(2000, () -> !names(fav).equals(Arrays.asList("甲"))); // 还剩一行：不重载
        assertEquals(Arrays.asList("甲"), names(fav));
        swipeAndDelete(fav, "甲");
        // Deleting the last favourite triggers a reload, which brings in 丙.
        await(() -> names(fav).equals(Arrays.asList("丙")));
    }

    /** 布局里写的 ExpandView（带属性的构造）也装上展开视图：更多按钮打开第二行，阴影收起 */
    @Test
    public void expandViewFromALayout() {
        // An empty AttributeSet sends construction through the two-argument constructor that
        // layout inflation uses.
        ExpandView ex = new ExpandView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        ex.findViewById(R.id.iv_get_more).performClick();
        assertEquals(View.VISIBLE, ex.findViewById(R.id.ll_show_more_pics).getVisibility());
        ex.findViewById(R.id.view_history_shadow).performClick();
        assertEquals(View.GONE, ex.findViewById(R.id.ll_show_more_pics).getVisibility());
    }

    /** 未知物品：没有星，展开时盖上阴影 */
    @Test
    public void unknownItem() throws Exception {
        // The name comes from R.string.unknown, while rows are later found by the literal "未知", so
        // the two must match.
        upload(RuntimeEnvironment.getApplication().getString(R.string.unknown), Color.GRAY);
        final ListView lv = startHome();
        await(() -> lv.getChildCount() == 1);
        settle();
        assertEquals(View.GONE, row(lv, "未知").findViewById(R.id.iv_star_shoucang1).getVisibility());
        tap(lv, "未知", R.id.ll_name_item);
        await(() -> expanded(lv, "未知"));
        View row = row(lv, "未知");
        assertEquals(View.VISIBLE, row.findViewById(R.id.fl_unknown_shadow).getVisibility());
        // The second star is INVISIBLE rather than GONE, so it still takes up its space in the
        // layout.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_star_shoucang2).getVisibility());
    }

    /** CollectBean / DetailBean 读得出后台的 JSON */
    @Test
    public void beansParseTheBackEndJson() throws Exception {
        upload("红色", Color.RED);
        // Two red uploads, so the collected item's list carries two pictures.
        upload("红色", Color.RED);
        collect("红色");
        CollectBean.DataBean c = server("collection").get(0);
        PictureBean p = c.getPicture();
        assertEquals(1, c.getIscoll());
        // The small image URL pairs img_id with an _s.jpg suffix.
        assertEquals("https://api.example/pic/" + p.getImg_id() + "_s.jpg", p.getSmall_src());
        assertEquals("hóng sè 2", c.getList().getCategory().getType_pinyin() + " " + c.getList().getPicture().size());
        DetailBean.DataBean d = post("collection_detials", DetailBean.class, "type_name", "红色").getData();
        assertEquals("Red https://api.example/audio/hongse.wav 红色 白居易 https://h5.example/goods/101",
                d.getCategory().getType_english() + " " + d.getCategory().getType_audio() + " " + d.getEncy().getEncy_title()
                        + " " + d.getPoetry().getPoe_author() + " " + d.getGuess_like().get(0).getGuess_url());
        // The detail's first picture is the same one the collection item shows.
        assertEquals(p.getImg_id(), d.getPicture().get(0).getImg_id());
    }

    /** 新用户：三张两种颜色的照片成两行；展开、收藏；看图时删一张，展开的行少一张 */
    @Test
    public void newUserStory() throws Exception {
        upload("红色", Color.RED);
        upload("蓝色", Color.BLUE);
        // Same name with a different colour, so the red row gets a second thumbnail.
        upload("红色", Color.rgb(200, 20, 20));
        final ListView lv = startHome();
        await(() -> lv.getChildCount() == 2);
        // Red is on top because its last upload is the newest.
        assertEquals(Arrays.asList("红色", "蓝色"), names(lv));
        settle();

        tap(lv, "红色", R.id.ll_name_item);
        await(() -> expanded(lv, "红色"));
        settle();
        assertEquals(2, pics(row(lv, "红色"), 1).getChildCount());
        assertEquals("Red", text(row(lv, "红色"), R.id.tv_english_name));
        tap(lv, "红色", R.id.iv_star_shoucang1);
        await(() -> starred(lv, "红色"));

        pics(row(lv, "红色"), 1).getChildAt(0).performClick();
        HistoryPicActivity viewer = Robolectric.buildActivity(HistoryPicActivity.class, started()).setup().get();
        answerDelete(viewer, R.id.tv_dialog_ok);
        // Confirming the delete in the viewer leaves one thumbnail in the row, which stays
        // expanded, and finishes the viewer.
        await(() -> pics(row(lv, "红色"), 1).getChildCount() == 1);
        assertTrue(viewer.isFinishing());
        assertTrue(expanded(lv, "红色"));

        selectTab(0);
        final ListView fav = home.findViewById(R.id.lv_favorite);
        await(() -> names(fav).equals(Arrays.asList("红色")));
    }

    /** 上传两张红色，像行上点最新一张图那样打开看图页 */
    private HistoryPicActivity viewer() throws InterruptedException {
        upload("红色", Color.RED);
        upload("红色", Color.rgb(200, 20, 20));
        // Item 0 of the server history is red with its newest picture, passed the way a thumbnail
        // tap passes it.
        Intent intent = new Intent().putExtra("picture_name", "红色").putExtra("pictureBean", server("history").get(0).getPicture());
        return Robolectric.buildActivity(HistoryPicActivity.class, intent).setup().get();
    }

    /** 点删除，在确认框里点 button，把结果交回看图页 */
    private void answerDelete(HistoryPicActivity viewer, int button) throws InterruptedException {
        // settle first, so the delete click is not treated as a repeat.
        settle();
        viewer.findViewById(R.id.tv_act_his_delete).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(viewer).getNextStartedActivityForResult();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask.intent).setup().get();
        dialog.findViewById(button).performClick();
        // The dialog's result is handed back by hand, because Robolectric does not route results
        // between separately built activities.
        shadowOf(viewer).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    private static int serverPictures() throws InterruptedException {
        return post("collection_detials", DetailBean.class, "type_name", "红色").getData().getPicture().size();
    }

    /** 看大图，保存，删除（先拒绝再确认） */
    @Test
    public void pictureViewer() throws Exception {
        final HistoryPicActivity viewer = viewer();
        PictureBean picture = (PictureBean) viewer.getIntent().getSerializableExtra("pictureBean");
        View screen = viewer.getWindow().getDecorView();
        // The two texts are joined before comparing, so the newline may end the name or start the
        // date.
        assertEquals("红色\n" + picture.getImg_time(), text(screen, R.id.tv_act_his_name) + text(screen, R.id.tv_act_his_position_date));
        final ImageView iv = viewer.findViewById(R.id.iv_act_his_pic);
        await(() -> iv.getDrawable() != null);

        // The download target is the name plus img_id under Constant.CACHE_PATH. It is deleted
        // first, so a non-empty file proves that this save wrote it.
        final File saved = new File(Constant.CACHE_PATH, "红色" + picture.getImg_id() + ".jpg");
        saved.delete();
        viewer.findViewById(R.id.tv_act_his_download).performClick();
        await(() -> saved.length() > 0);
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());

        // Cancel keeps the viewer open and leaves both pictures on the server.
        answerDelete(viewer, R.id.tv_dialog_cancel);
        run(1000, () -> false);
        assertFalse(viewer.isFinishing());
        assertEquals(2, serverPictures());
        answerDelete(viewer, R.id.tv_dialog_ok);
        await(viewer::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, serverPictures());
    }

    /** 点开分享框，等 share_image 的图片 */
    private Bitmap openShare(Activity activity, int button) throws InterruptedException {
        settle();
        activity.findViewById(button).performClick();
        // The share dialog must be showing right after the click.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        final ImageView iv = ShadowDialog.getLatestDialog().findViewById(R.id.iv_to_share);
        // The share image arrives later, so the method waits until the view holds a
        // BitmapDrawable.
        await(() -> iv.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    /** 微信 SDK 的 sendReq 记下的失败次数 */
    private static int weChatRefusals() {
        int n = 0;
        // Counts lines under the SDK's tag that start with "sendReq failed". shareFromViewer
        // compares this against a count taken just before its click.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) n += item.msg.startsWith("sendReq failed") ? 1 : 0;
        return n;
    }

    /** 从看图页分享；微信经 SDK（没装微信，sendReq 失败），QQ 经替身 */
    @Test
    public void shareFromViewer() throws Exception {
        HistoryPicActivity viewer = viewer();
        assertEquals(64, openShare(viewer, R.id.tv_act_his_share).getWidth()); // 这张照片本身
        final int refusals = weChatRefusals();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pop_share_wechat).performClick();
        // The WeChat click dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        await(() -> weChatRefusals() == refusals + 1);

        File temp = new File(Environment.getExternalStorageDirectory(), "SK_lordelin_saveBm.jpg"); // QQ 读的图
        // Deleted first, so a non-empty file afterwards was written by this share.
        temp.delete();
        openShare(viewer, R.id.tv_act_his_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pop_share_qq).performClick();
        assertTrue(run(2000, () -> "分享成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(temp.length() > 0);
    }

    /** “推荐给好友”的空 Bundle：请求的图片字段为空，后台回应用卡片 */
    @Test
    public void recommendFriendSharesTheAppCard() throws Exception {
        Bitmap card = openShare(Robolectric.buildActivity(UserActivity.class).setup().get(), R.id.tv_user_recommend_friend);
        // The size of the card image that comes back for the empty image field.
        assertEquals("540x720", card.getWidth() + "x" + card.getHeight());
    }

    /** WXEntryActivity 收到微信发回的分享结果：提示并关闭 */
    @Test
    public void weChatShareResults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED};
        String[] toasts = {"分享成功", "操作取消", "分享拒绝"};
        for (int i = 0; i < codes.length; i++) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp(); // 微信经 SDK 这样发回来
            resp.errCode = codes[i];
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = app.getPackageName();
            args.bundle = new Bundle();
            resp.toBundle(args.bundle);
            args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
            assertTrue(MMessageActV2.send(app, args));
            // MMessageActV2.send started an activity on the application. That intent builds
            // WXEntryActivity, which toasts and finishes during setup.
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // One toast per code: OK gives 分享成功, user cancel gives 操作取消, and auth denied gives
            // 分享拒绝.
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(entry.isFinishing());
        }
    }

    /** 网页详情（百科用关闭按钮关，趣闻点背景关） */
    @Test
    public void webPage() throws Exception {
        String[] branches = {"baike", "carousel"};
        // baike closes through the close icon, and carousel through the root layout.
        int[] closers = {R.id.web_iv_close, R.id.web_rl_root_h5};
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent().putExtra("branch", branches[i]).putExtra("type_name", "红色")
                    .putExtra("uid", user("uid")).putExtra("token", user("token"));
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            // The URL is /Index/<branch>.html with uid, token and the URL-encoded type_name as
            // query parameters, in that order.
            assertEquals("https://h5.example/Index/" + branches[i] + ".html?uid=" + user("uid") + "&token=" + user("token")
                    + "&type_name=" + Uri.encode("红色"), shadowOf((WebView) web.findViewById(R.id.web_wv_bk)).getLastLoadedUrl());
            web.findViewById(closers[i]).performClick();
            assertTrue(web.isFinishing());
        }
    }
}
