/*
 * Shows a live camera preview, sends every third preview frame to the SKEyeSDK recognizer through
 * a background looper thread, and floats the returned labels as animated text over the preview. A
 * tap takes a photo from the current frame: the answer is matched by image id, the top labels and
 * a display bitmap are uploaded, and the history list in the sliding panel is reloaded and
 * optionally spoken. A picture chosen from the album and cropped goes through the same photo path.
 * A gallery strip picks the recognition service name sent with each request. The camera opens only
 * after the surface exists and all permissions are granted. The main thread, the camera callback
 * and the sender thread share plain fields such as canSendFrame, isTakePhoto, mBitmap and the
 * image ids.
 */
package com.lordelin.identifiar.home;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lordelin.identifiar.Base.BaseFragment;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.BmpUtils;
import com.lordelin.identifiar.Utils.Logs;
import com.lordelin.identifiar.Utils.NetUtils;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.PicResultBean;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.beans.SKBean.CollectBean;
import com.lordelin.identifiar.home.adapter.ListSwipeAdapter;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.setting.DialogActivity;
import com.lordelin.identifiar.setting.UserActivity;
import com.lordelin.identifiar.views.CTextView;
import com.lordelin.identifiar.views.GifMovieView;
import com.lordelin.identifiar.views.LineView;
import com.lordelin.skeyesdk.ImageCallback;
import com.lordelin.skeyesdk.SKEyeSDK;
import com.makeramen.roundedimageview.RoundedImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.dravotro.android.DravoTro;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import us.feras.ecogallery.EcoGalleryAdapterView;

/**
 * desc : 显示相机及扫描图标的Fragment.
 */
public class CameraFragment extends BaseFragment {

    /**
     * Request code for the runtime permission request; onRequestPermissionsResult acts only on
     * this code.
     */
    private static final int PERMISSON_REQUESTCODE = 0;

    private FrameLayout fl_anim_root;
    private HomeActivity homeActivity;

    /**
     * Size of the frame in temp_data; the preview callback sets it to 640x480 to match the preview
     * size fixed in initCamera.
     */
    private int sizeWidth, sizeHeight;
    /**
     * Latest raw preview frame, replaced on every preview callback and read by the sender thread
     * in yuv2Bitmap.
     */
    private byte[] temp_data = null;

    /**
     * Thread with its own Looper; every conversion, recognition request and upload is queued on
     * its subHandler and handled one at a time in order.
     */
    private SendImgThread sendImgThread;
    private SKEyeSDK mSKEyeSDK;
    private Camera mCamera;
    private SurfaceHolder holder;
    /**
     * frameCount picks every third preview frame and waitFrameCount paces label replays while a
     * request is pending; both start near Integer.MIN_VALUE.
     */
    private int frameCount = -2147483647, waitFrameCount = -2147483647;
    /**
     * Static so the static helpers below can reach them; they hold the views from the most recent
     * initView, and the helpers need initView to have run.
     */
    private static SlidingUpPanelLayout upPanelLayout;
    private static ListView listView;
    /**
     * History items backing the adapter; the adapter is given this same list instance.
     */
    private List<CollectBean.DataBean> list = new ArrayList<>();
    private LinearLayout ll_drop_result, ll_listView_root;
    private Button btn_lighter;
    /**
     * Read from settings in onStart: isTTS plays the newest item's audio after an upload, and
     * isKaKa plays the shutter sound on a tap.
     */
    private boolean isTTS, isKaKa;
    private MediaPlayer mMediaPlayer;
    private MediaPlayer kakaPlayer;
    private GifMovieView gifMovieView;

    /**
     * mBitmap is the bitmap queued for recognition, cleared by the callback once sent; showBitmap
     * is the bitmap uploaded as the history picture.
     */
    private Bitmap mBitmap;
    /**
     * Integer division of screen height by width, e.g. 1920 / 1080 = 1.
     */
    private int screenRatio = 0;
    private ImageView iv_take_kuang;
    private RoundedImageView iv_show_take;
    private Bitmap showBitmap;
    /**
     * Message codes for mHandler: a recognition answer to parse, and the start of the thumbnail
     * fly animation.
     */
    private final int WHAT_PIC_RESULT = 321;
    private final int WHAT_START_ANIM = 322;
    /**
     * 8000 ms bounds both a pending preview request and the time the tap button stays disabled
     * waiting for the list.
     */
    final private long TIME_OUT_DURATION = 8000L;

    //网络访问参数
    private String uid;
    private String token;
    /**
     * Page of the history list last asked for; the scroll listener bumps it and getRecognizeList
     * sets it to the page it requests.
     */
    private int currPage = 1;
    private ListSwipeAdapter adapter;
    private RelativeLayout rl_contain_4btn;

    /**
     * flag_Select is true while the camera tab is selected and isTop while the panel is collapsed;
     * preview frames are sent only when both hold.
     */
    private boolean flag_Select = true;
    private boolean isTop = true;
    private View view_top_shadow;
    private View view_take_pic;
    /**
     * Uptime when a tap disabled the button; the preview callback re-enables taps
     * TIME_OUT_DURATION after it.
     */
    private long lastDisClickTime;

    /**
     * des receives the window location of iv_drop_end from a pre-draw listener; the fly path ends
     * at des minus src.
     */
    private int[] src = new int[2], des = new int[2];
    /**
     * Quadratic Bezier path of the thumbnail; computed once, on the first WHAT_START_ANIM, and
     * reused after.
     */
    private Point startPoint = new Point(0, 0), endPoint, ctrlPoint;
    /**
     * The result overlay hides only when both the fly animation has ended and the reloaded list
     * has arrived; whichever finishes last hides it.
     */
    private boolean isFinishAnim = false, isGetList = false;
    /**
     * False while a photo is being processed; taps are ignored until the list arrives or the
     * timeout passes.
     */
    private boolean isCanClick = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a HomeActivity, or this cast throws; later code calls its own methods
        // on it.
        homeActivity = (HomeActivity) getHoldingActivity();
    }

    /**
     * Stores param under ARG_PARAM in the arguments so it survives fragment re-creation.
     */
    public static CameraFragment newInstance(String param) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ------ 保持屏幕不息屏 和 全屏显示
        Window window = getHoldingActivity().getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View view = inflater.inflate(getLayoutId(), container, false);
        mSKEyeSDK = new SKEyeSDK(getHoldingActivity());
        // --------初始化SkEyeSDK
        mSKEyeSDK.SKEyeSDKInit("YOUR_SKEYE_API_KEY", "YOUR_SKEYE_API_SECRET");
        // subHandler is assigned inside run, so it stays null until the thread has prepared its
        // looper; senders count on it being set by the time a frame or tap arrives.
        sendImgThread = new SendImgThread();
        sendImgThread.start();
        // Empty strings are the defaults; getRecognizeList rereads both when either is empty.
        uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", "");
        token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", "");

        initView(view, savedInstanceState);
        getRecognizeList(1, "history", false);
        return view;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", "");
        token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", "");

        //初始化，一些显示艺术图和结果列表的图片
        initAnimViews(view);
        initServiceGallery(view);

        //首次进入引导显示gif
        final boolean isFirst = (boolean) SharedPreferencesUtil.getParam("SP_NAME_USER_SETTING", "first_enter_guide_gif", true);
        gifMovieView = f(view, R.id.home_gif);
        if (isFirst) {
            gifMovieView.setMovieResource(R.drawable.guide_gif);
            gifMovieView.setVisibility(View.VISIBLE);
        } else {
            gifMovieView.setVisibility(View.GONE);
        }

        btn_lighter = f(view, R.id.home_btn_light);
        view_take_pic = f(view, R.id.view_click_take_photo);

        rl_contain_4btn = f(view, R.id.home_rl_4btn);

        view_top_shadow = f(view, R.id.view_top_shadow);
        // ------------------初始化变量
        previewCallback = new CameraPreview();

        SurfaceView mSurfaceView = f(view, R.id.history_sfv_camera);

        // Sizes the preview from a 360-wide layout: d = width / 360, h = 591 * d, w = h * 3 / 4.
        // For a 1080 px screen, d = 3, h = 1773 and w = 1329, a 3:4 portrait shape like a 640x480
        // frame turned by 90 degrees.
        int screenWidth = Utils.getScreenWidth(getHoldingActivity());
        screenRatio = Utils.getScreenHeight(getHoldingActivity()) / screenWidth;
        float d = (float) screenWidth / 360;
        float h = 591 * d;
        float w = h * 3 / 4;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) w, (int) h);
        mSurfaceView.setLayoutParams(lp);
        // ------------------设置surfaceView
        holder = mSurfaceView.getHolder();
        // Push-buffer type was needed for camera preview on older platform versions; later
        // versions set it by themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The callback opens the camera once the surface is created and releases it when the
        // surface is destroyed.
        holder.addCallback(new CameraCallback());

        upPanelLayout = f(view, R.id.sliding_layout);
        //设置上拉的时候是没有背景的
        upPanelLayout.setCoveredFadeColor(Color.TRANSPARENT);
        ll_listView_root = f(view, R.id.history_dragView);
        iv_take_kuang = f(view, R.id.iv_take_kuang);

        // When the two heights differ, that gap, named naviHeight, is taken off the panel height
        // (560 dp) and the frame image height (503 dp).
        int naviHeight = Utils.getDpi(homeActivity) - Utils.getScreenHeight(homeActivity);
        if (naviHeight != 0) {
            SlidingUpPanelLayout.LayoutParams lp2 = new SlidingUpPanelLayout.LayoutParams(
                    SlidingUpPanelLayout.LayoutParams.MATCH_PARENT,
                    Utils.dip2px(560) - naviHeight);
            ll_listView_root.setLayoutParams(lp2);
            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Utils.dip2px(503) - naviHeight);
            iv_take_kuang.setLayoutParams(lp3);
        }
        //ListView
        listView = f(view, R.id.history_lv_panel);
        // The adapter gets the same list object, so changes to list appear after
        // notifyDataSetChanged.
        adapter = new ListSwipeAdapter(homeActivity, list, this, true);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.GRAY));
        listView.setDividerHeight(1);
        String pkgName = getActivity().getPackageName();
        // Resource URI of the raw shutter sound, used as the data source for kakaPlayer.
        Uri kakaUri = Uri.parse("android.resource://" + pkgName + "/" + R.raw.kaka);
        view_take_pic = f(view, R.id.view_click_take_photo);

        // ===========初始化播放器
        try {
            // kakaPlayer already exists here, because onCreate creates it before onCreateView
            // runs.
            kakaPlayer.reset();
            kakaPlayer.setDataSource(homeActivity, kakaUri);
            // Prepared once here, so each tap only has to call start.
            kakaPlayer.prepare();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Tap handler: checks camera, busy state and network in that order, then plays the sound,
        // flashes the frame, shows the overlay and queues the photo on the sender thread.
        view_take_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFirst) {
                    SharedPreferencesUtil.setParam("SP_NAME_USER_SETTING", "first_enter_guide_gif", false);
                    gifMovieView.setVisibility(View.GONE);
                }
                // No camera means the open failed or permissions were refused, so the permission
                // dialog is shown instead.
                if (mCamera == null) {
                    showMissingPermissionDialog();
                    return;
                }

                if (!isCanClick) {
                    return;
                }
                // Offline taps open a dialog that offers the network settings, and no photo is
                // taken.
                if (!NetUtils.isConnected(homeActivity)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("DIALOG_MSG", "网络异常,请检查网络设置");
                    bundle.putString("DIALOG_OK", "去设置");
                    homeActivity.startActivity(DialogActivity.class, bundle);
                    return;
                }
                if (isKaKa)
                    kakaPlayer.start();
                iv_take_kuang.setVisibility(View.VISIBLE);
                // Flash effect: the frame image fades from opaque to clear over 800 ms.
                ObjectAnimator fadeOutIn = ObjectAnimator.ofFloat(iv_take_kuang, "alpha", 1, 0);
                fadeOutIn.setDuration(800);
                fadeOutIn.start();

                ll_drop_result.setVisibility(View.VISIBLE);

                // Stops new preview requests; the upload branch sets canSendFrame back to true.
                // lastDisClickTime starts the 8 s tap timeout in the preview callback.
                canSendFrame = false;
                isCanClick = false;
                lastDisClickTime = SystemClock.uptimeMillis();
                // Both are reset so the overlay waits for this photo's list and this photo's
                // animation.
                isGetList = false;
                isFinishAnim = false;

                // The sender converts the current temp_data into both bitmaps; the animation
                // starts on the main thread at the same time.
                sendImgThread.subHandler.sendEmptyMessage(WHAT_BY_TAKE_PHOTO);
                mHandler.sendEmptyMessage(WHAT_START_ANIM);
            }
        });
        bindListener();
    }
//前提是“可以上拉”
    public static boolean isExpanded() {
        // Reads the panel of the latest view; initView must have run or upPanelLayout is null.
        return upPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    /**
     * Opens the history panel fully; the state listener then shows the top shadow.
     */
    public static void setPanelExpanded() {
        upPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    public static void setListViewPosition(int position) {
        //忽略是否滑动到同样比例，一律滑动到顶部
        listView.smoothScrollToPositionFromTop(position, 0);
    }

    public static void setNullListView() {
        // A panel height of 0 hides the collapsed panel; getRecognizeList sets 88 dp again when
        // the list is not empty.
        upPanelLayout.setPanelHeight(0);
    }

    private void bindListener() {

        // Every child of the button row, and the top shadow, gets this fragment as its click
        // listener; clicks are sorted by id in widgetClick.
        int count = rl_contain_4btn.getChildCount();
        for (int i = 0; i < count; i++) {
            View btn = rl_contain_4btn.getChildAt(i);
            btn.setOnClickListener(this);
        }
        view_top_shadow.setOnClickListener(this);

//        注册监听事件
        upPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // ANCHORED is not kept: the panel snaps to COLLAPSED, so only expanded and
                // collapsed states last.
                if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    upPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                // The shadow shows only while expanded; tapping it collapses the panel through
                // widgetClick.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    view_top_shadow.setVisibility(View.VISIBLE);
                } else {
                    view_top_shadow.setVisibility(View.GONE);
                }

                // The assignment updates isTop on every state change; on collapse the list jumps
                // to the top and every item's selection is cleared.
                if (isTop = (newState == SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    listView.smoothScrollToPositionFromTop(0, 0, 0);
                    for (CollectBean.DataBean bean : list) {
                        bean.setSelect(false);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Selecting the camera tab reloads page 1, collapses the panel and lets frames be sent
        // again; leaving the tab stops them.
        homeActivity.setOnCameraTabSelectListener(new HomeActivity.OnCameraTabSelectListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                listView.smoothScrollToPosition(0);
                getRecognizeList(1, "history", false);
                if (upPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED)
                    upPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                flag_Select = true;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                flag_Select = false;
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // A reselect toggles the panel only when no result overlay is showing and the tab
                // is at position 1.
                if (ll_drop_result.getVisibility() != View.VISIBLE) {
                    if (tab.getPosition() == 1) {
                        if (isExpanded())
                            upPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        else
                            setPanelExpanded();
                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Values from the last onScroll, kept in the anonymous listener so
            // onScrollStateChanged can compare them.
            int lastVisibleItem = 0, totalCount = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当滚动到最后一行且停止滚动时，执行加载
                if (totalCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
                    // Example: 20 items with 15 to 19 visible gives lastVisibleItem 20 ==
                    // totalCount 20, so the next page is asked for. An empty list gives 0 == 0 and
                    // also asks.
                    currPage++;
                    //大于此页时要加入List
                    getRecognizeList(currPage, "history", false);
                }
            }

            //滚动时记录最后可见项和总数
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // lastVisibleItem is one past the last visible index, so it equals totalItemCount
                // only when the last row is on screen.
                lastVisibleItem = firstVisibleItem + visibleItemCount;
                totalCount = totalItemCount;
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.home_to_setting:
                startActivity(new Intent(getHoldingActivity(), UserActivity.class));
                break;
            case R.id.home_btn_light:
                turnOnOffLighter();
                break;
            case R.id.home_btn_switch_camera:
                switchCamera();
                break;
            case R.id.home_btn_go_pic_album:
                choseHeadImageFromGallery();
                break;
            case R.id.view_top_shadow:
                upPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
        }

    }



    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
        // Puts frameCount back to its start once it passes 2147483547, 100 below
        // Integer.MAX_VALUE; e.g. 2147483600 becomes -2147483647.
        frameCount = frameCount > 2147483547 ? -2147483647 : frameCount;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the preview callback returns before sending any frame.
        isResume = false;
    }

    /**
     * Holds a facing constant; startCamera also passes it to Camera.open as the camera id.
     */
    private int curCameraIndex = Camera.CameraInfo.CAMERA_FACING_BACK;

    private void turnOnOffLighter() {
        // The torch is allowed only on an open back camera; otherwise a toast is shown.
        if (mCamera == null || curCameraIndex != Camera.CameraInfo.CAMERA_FACING_BACK) {
            Utils.showToast(getHoldingActivity(), getString(R.string.lighter_forbidden));
            return;
        }
        int resId;
        Camera.Parameters params = mCamera.getParameters();
        // Any mode other than OFF, including a null mode, turns the torch off; OFF turns it on,
        // and the button icon follows.
        if (Camera.Parameters.FLASH_MODE_OFF.equals(params.getFlashMode())) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            resId = R.drawable.lighter_selected;
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            resId = R.drawable.lighter;
        }
        btn_lighter.setBackgroundResource(resId);
        mCamera.setParameters(params);
    }

    /**
     * Bound to the looper of the thread that builds the fragment; the sender thread posts
     * recognition answers here so parsing and view changes happen on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_PIC_RESULT: {
                    dealPicResult((String) msg.obj);
                }
                break;
                case WHAT_START_ANIM: {
                    iv_show_take.setVisibility(View.VISIBLE);

                    // startPoint.x == 0 marks the path as not yet computed. Example: frame
                    // 1080x1500 gives start (540, 750); with end (900, 2000) the control point is
                    // ((540 + 900) / 2 - 100, 750 - 200) = (620, 550).
                    if (startPoint.x == 0) {
                        startPoint.x = iv_take_kuang.getWidth() / 2;
                        startPoint.y = iv_take_kuang.getHeight() / 2;
                        iv_show_take.setImageResource(R.drawable.img_default);
                        iv_show_take.setOval(true);
                        endPoint = new Point(des[0] - src[0], des[1] - src[1]);
                        int x = (startPoint.x + endPoint.x) / 2 - 100;
                        int y = startPoint.y - 200;
                        ctrlPoint = new Point(x, y);
                    }
                    bezierAnim();
                }
                break;

            }
        }
    };

    /**
     * Runs on the sender thread. Element 0 of the result is the recognition bitmap; element 1, the
     * display bitmap, is used only for a photo.
     */
    private void yuv2Bitmap(boolean isTP) {
        //take photo 的时候生成showBitmap
        Bitmap bmp[] = BmpUtils.yuv2BitmapForSKSDK2(isTP, temp_data, sizeWidth, sizeHeight, 1024);
        mBitmap = bmp[0];
        if (isTP) {
            // The front camera image is turned -90 degrees and mirrored for display; the back
            // camera image is turned 90 degrees, matching the display orientation of 90 set in
            // initCamera.
            if (curCameraIndex == Camera.CameraInfo.CAMERA_FACING_FRONT)
                showBitmap = BmpUtils.mirrorBmp(BmpUtils.rotateBitmap(bmp[1], -90f));
            else
                showBitmap = BmpUtils.rotateBitmap(bmp[1], 90f);
        }

        // The recognition bitmap gets the same turn, without the mirror, so the recognizer sees it
        // upright.
        if (curCameraIndex == Camera.CameraInfo.CAMERA_FACING_FRONT)
            mBitmap = BmpUtils.rotateBitmap(mBitmap, -90f);
        else
            mBitmap = BmpUtils.rotateBitmap(mBitmap, 90f);
    }

    /**
     * Runs on mHandler's thread. Only error_code 0 is handled; other codes and parse errors change
     * nothing, so a pending preview request waits for the timeout.
     */
    private void dealPicResult(String picResult) {
        Gson gson = new Gson();
        try {
            PicResultBean resultBean = gson.fromJson(picResult, PicResultBean.class);
            switch (resultBean.getError_code()) {
                case 0: {
                    List<PicResultBean.TagsEntity> list_tags = resultBean.getTags();
                    if (isTakePhoto) {
                        // Only the answer carrying this photo's id counts; an answer with any
                        // other id is dropped while a photo is pending and leaves canSendFrame
                        // false until the upload branch sets it.
                        if (currImgId == resultBean.getImage_id()) {
                            isTakePhoto = false;
                            uploadNames = "";
                            int len = list_tags.size();
                            // Up to four tags (indices 0 to 3) are joined with a trailing bar,
                            // e.g. "cup|mug|glass|"; no tags gives the "unknown" string.
                            for (int i = 0; i < len && i <= 3; i++) {
                                uploadNames += list_tags.get(i).getTag() + "|";
                            }
                            if (TextUtils.isEmpty(uploadNames)) {
                                uploadNames = getString(R.string.unknown);
                            }
                            sendImgThread.subHandler.sendEmptyMessage(WHAT_UPLOAD);
                            return;
                        } else return;
                    }

                    // An empty answer frees the sender for the next frame without showing
                    // anything.
                    if (list_tags.size() <= 0) {
                        canSendFrame = true;
                        return;
                    }
                    //正常添加状况
                    canSendFrame = true;
                    // The new labels replace the replay set and are shown at once; lastResultTime
                    // starts the 3.5 s replay window.
                    list_last_result.clear();
                    int len = list_tags.size();
                    for (int i = 0; i < len && i <= 3; i++) {
                        String name = list_tags.get(i).getTag();
                        addAnimTextView(name);
                        list_last_result.add(name);
                        lastResultTime = SystemClock.uptimeMillis();
                    }
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * canSendFrame is true when no preview request is pending; isResume follows onResume and
     * onPause.
     */
    private boolean canSendFrame = true, isResume = false;
    private Camera.PreviewCallback previewCallback;
    /**
     * Uptime of the last preview request, used for the 8 s timeout.
     */
    private long lastTime = 123L;
    private boolean isTakePhoto = false;

    /**
     * Runs for each frame on the thread that opened the camera. It stores the frame, clears a
     * stuck tap state, then sends, times out or shows scanning lines.
     */
    private final class CameraPreview implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            temp_data = data;
            // Fixed to the 640x480 preview size set in initCamera.
            sizeWidth = 640;
            sizeHeight = 480;
            // If no list has arrived 8 s after a tap, the overlay is hidden and taps are allowed
            // again.
            if (!isCanClick && (SystemClock.uptimeMillis() - lastDisClickTime > TIME_OUT_DURATION)) {
                lastDisClickTime = SystemClock.uptimeMillis();
                ll_drop_result.setVisibility(View.GONE);
                iv_show_take.setVisibility(View.GONE);
                isCanClick = true;
            }

            // No frame is sent while offline, off the camera tab, paused, or while the panel is
            // not collapsed.
            if (!NetUtils.isConnected(homeActivity)) {
                return;
            }
            //if flag_select is false means it is not selected
            if (!flag_Select) {
                return;
            }
            if (!isResume) {
                return;
            }
            if (!isTop) {
                return;
            }
            // frameCount starts near Integer.MIN_VALUE, and onResume pulls it back before it can
            // overflow. The remainder checks work on negative values too, since only == 0 is tested.
            frameCount++;
            // 每3帧处理一次
            if (frameCount % 3 == 0) {
                // waitFrameCount only advances while a request is in flight, because && stops early
                // when canSendFrame is true. About every 15th handled frame, it replays the last
                // labels if they arrived less than 3.5 s ago, so they stay on screen during a long
                // wait.
                if (!canSendFrame && ++waitFrameCount % 15 == 0
                        && SystemClock.uptimeMillis() - lastResultTime < 3500) {
                    for (String lastName : list_last_result) {
                        addAnimTextView(lastName);
                    }
                }
                // canSendFrame means no preview recognition is in flight. It goes false when a frame
                // is sent and back to true in dealPicResult, or after TIME_OUT_DURATION passes with
                // no answer.
                if (canSendFrame) {
                    canSendFrame = false;

                    sendImgThread.subHandler.sendEmptyMessage(WHAT_BY_PREVIEW);
                    lastTime = SystemClock.uptimeMillis();
                } else if (SystemClock.uptimeMillis() - lastTime >= TIME_OUT_DURATION) {
                    lastTime = SystemClock.uptimeMillis();
                    canSendFrame = true;
                    Logs.e("SKEyeSDKLog", "超时ms:" + TIME_OUT_DURATION);
                } else {
                    // While a request is pending and not timed out, scanning lines are shown, at
                    // most one per 350 ms.
                    addAnimLineView();
                }
            }

        }
    }

    /**
     * Twenty candidate label positions, built by the pre-draw listener once the animation area has
     * been laid out.
     */
    private Point[] gridPoints;

    //region 卡卡逻辑

    private final class SendImgThread extends Thread {
        Handler subHandler = null;

        @Override
        public void run() {
            // The looper is prepared before the Handler is built so the handler binds to this
            // thread; loop blocks until onDestroyView quits it.
            Looper.prepare();
            subHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    //区分几个分支
                    //1. 预览帧； 2. 相册图片； 3. 拍照，得到显示图和识别图； 4. 拍照上传
                    switch (msg.what) {
                        case WHAT_BY_PREVIEW:
                            //preview 过程
                            yuv2Bitmap(false);
                            break;
                        case WHAT_UPLOAD: {
                            // Uploads showBitmap as a Base64 string together with the names built
                            // in dealPicResult.
                            uploadImg(Utils.bmp2Base64String(showBitmap), uploadNames);
                            canSendFrame = true;
                            // Returns here so an upload does not also send mBitmap to the SDK
                            // below. canSendFrame goes back to true once the upload call has been made.
                            return;
                        }
                        case WHAT_BY_TAKE_PHOTO: {
                            //take photo 过程
                            // Each tap gets a new id, starting near Integer.MIN_VALUE. The SDK
                            // call below is tagged with the same imgId, and dealPicResult matches
                            // on it. It is set before isTakePhoto, so a preview answer handled in
                            // between is not taken for this photo.
                            currImgId = ++imgId;
                            isTakePhoto = true;
                            yuv2Bitmap(isTakePhoto);
                        }
                        break;
                        case WHAT_BY_SDCARD://take photo from sdcard
                        {
                            // Album path: both bitmaps are already decoded in onActivityResult, so
                            // only the photo state is set, mirroring the tap handler, and the
                            // animation started.
                            currImgId = ++imgId;
                            isTakePhoto = true;
                            isCanClick = false;
                            lastDisClickTime = SystemClock.uptimeMillis();
                            isGetList = false;
                            isFinishAnim = false;
                            mHandler.sendEmptyMessage(WHAT_START_ANIM);
                        }
                        break;
                        default:
                            break;
                    }
                    try {
                        // After any branch, a live mBitmap is sent for recognition. For
                        // WHAT_BY_SDCARD it is the bitmap decoded in onActivityResult. The
                        // callback recycles the bitmap it sent, so each bitmap is sent once; a
                        // newer one set meanwhile (album pick) stays for its own message.
                        final Bitmap sentBitmap = mBitmap;
                        if (sentBitmap != null && !sentBitmap.isRecycled()) {
                            // The request is tagged with imgId as text and sent to the service
                            // currently picked in the gallery; the answer is handed to mHandler.
                            mSKEyeSDK.SKEyeSDK_Image(imgId + "", skEyeService, sentBitmap, new ImageCallback() {
                                @Override
                                public void recognitionInfo(String picResult) {
                                    sentBitmap.recycle();
                                    if (mBitmap == sentBitmap) mBitmap = null;

                                    Message msg2 = mHandler.obtainMessage(WHAT_PIC_RESULT);
                                    msg2.obj = picResult;
                                    mHandler.sendMessage(msg2);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logs.e("Sys", "Error:" + e.getMessage());
                    }
                }
            };

            Looper.loop();
        }

    }
    // ===============卡卡逻辑

    //圆形图像区域
    private int rx, ry;
    private int rw, rh;
    /**
     * Pool of list_size (6) LineViews, reused in turn by addAnimLineView.
     */
    private List<LineView> list_preView = new ArrayList<>();
    private int list_size = 6;
    private List<LineView> list_view_on_screen = new ArrayList<LineView>();
    private float radius = 0.0f;
    /**
     * Counts line views added; it picks both the pool slot and the size of the next line.
     */
    private int lineViewCount;

    /**
     * Returns a value from min to max inclusive. max must not be below min, or nextInt gets a
     * bound of zero or less and throws. Each call seeds a new Random with the next value of
     * randomSeed, so a run of calls gives a fixed sequence. randomSeed is reset before it can
     * overflow.
     */
    private int getRandomInt(int min, int max) {
        if (randomSeed > 2147483547) {
            // After the reset the seeds, and so the returned values, repeat from -2147483548
            // onward.
            randomSeed = -2147483548;
        }
        Random random = new Random(randomSeed++);
        return random.nextInt(max - min + 1) + min;
    }

    private int vy;
    private int randomSeed = -2147483647;

    //动画TextView ================================
    private Map<String, View> map = new HashMap<>();

    /**
     * y positions of labels on screen, used to push a randomly placed label away from others.
     */
    private List<Integer> list_pos_y = new ArrayList<>();
    private List<String> list_last_result = new ArrayList<>();

    /**
     * lastAddTime spaces line views 350 ms apart; lastResultTime dates the last labels for
     * replays.
     */
    private long lastAddTime = 123L;
    private long lastResultTime = 1L;

    /**
     * @param result 图片识别结果
     */
    private void addAnimTextView(final String result) {
        if (map.containsKey(result)) {
            return;
        }
        final Point p = getPoint(gridPoints);
        int vh = Utils.dip2px(72);
        int vw = vh;
        int vx;
        if (p == null) {
            // Example: rx = 0, rw = 1080, vw = 216 px gives vx in 0..864; vy stays at least two
            // label heights above the bottom of the area.
            vx = getRandomInt(rx, rx + rw - vw);

            vy = getRandomInt(ry, ry + rh - vh * 2);
            for (Integer y_live : list_pos_y) {
                // Example with vw = 216: a label at y 500 and vy 550 overlap, so vy becomes 766;
                // if that reaches the limit it becomes 766 - 432 = 334. Only the first overlap
                // found is corrected.
                if (vy > y_live - vw && vy < y_live + vw) {
                    vy = vy + vw;
                    if (vy >= ry + rh - vh * 2) {
                        vy = vy - vw * 2;
                    }
                    break;
                }
            }
        } else {
            int range = Utils.dip2px(10);
            vx = p.x + getRandomInt(-range, range);
            vy = p.y + getRandomInt(-range, range);
        }
        int textSize = 16;
        final CTextView textView = new CTextView(getHoldingActivity());
        // Shorter text gets a bigger size: 1 char 20, 2 chars 18, else 16; 4 or 5 chars whose
        // first char is not English also get side padding of vw / 5 or vw / 7.
        switch (result.length()) {
            case 1:
                textSize = 20;
                break;
            case 2:
                textSize = 18;
                break;
            case 3:
                textSize = 16;
                break;
            case 4:
                textSize = 16;
                if (!Utils.checkCharEn(result.charAt(0))) {
                    textView.setPadding(vw / 5, 0, vw / 5, 0);
                }
                break;
            case 5:
                textSize = 16;
                if (!Utils.checkCharEn(result.charAt(0))) {
                    textView.setPadding(vw / 7, 0, vw / 7, 0);
                }
                break;
            default:
                break;
        }
        // Two lines, so a longer tag wraps inside the square view.
        textView.setLines(2);
        textView.setTextSize(textSize);
        textView.setTextColor(Color.WHITE);
        textView.setText(result);
        textView.setGravity(Gravity.CENTER);
        textView.setX(vx);
        textView.setY(vy);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(vw, vh);
        fl_anim_root.addView(textView, lp);
        map.put(result, textView);
        final Integer labelY = vy;
        list_pos_y.add(labelY);
        textView.startAnim();
        textView.setOnAnimFinishListener(new CTextView.onAnimFinishListener() {
            @Override
            public void onFinish() {
                fl_anim_root.removeView(textView);
                map.remove(result);
                // This label's own y; an Integer, so remove(Object) takes the value rather than
                // the item at that index.
                list_pos_y.remove(labelY);
                // Frees the grid point for later labels; p is null for a random placement, and
                // removing null leaves the list unchanged.
                occupiedPoints.remove(p);
            }
        });
    }

    /**
     * Example: lineViewCount 4 picks pool view 4 and size 24 dp (4 % 3 = 1); the count grows only
     * when a line is really added, so slot and size advance together.
     */
    private void addAnimLineView() {
        final LineView view;
        view = list_preView.get(lineViewCount % list_size);
        if (list_view_on_screen.contains(view)
                || (SystemClock.uptimeMillis() - lastAddTime < 350))
            return;
        lastAddTime = SystemClock.uptimeMillis();

        int vw;
        switch (lineViewCount++ % 3) {
            case 0:
                vw = 72;
                break;
            case 1:
                vw = 24;
                break;
            case 2:
                vw = 48;
                break;
            default:
                vw = 72;
                break;
        }
        // The dp size is turned into pixels and used for both sides, giving a square line view.
        int vh = Utils.dip2px(vw);
        vw = vh;
        int vx = getRandomInt(rx, rx + rw - vw);
        int vy = getRandomInt(ry, ry + rh - vh * 2);
        view.setX(vx);
        view.setY(vy);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(vw, vh);
        fl_anim_root.addView(view, lp);
        list_view_on_screen.add(view);
        view.startAnim();
        view.setOnAnimFinishListener(new LineView.onAnimFinishListener() {
            @Override
            public void onFinish() {
                fl_anim_root.removeView(view);
                list_view_on_screen.remove(view);
            }
        });
    }

    /**
     * Finds the overlay views, records the animation box and drop target after layout, and fills
     * the line view pool.
     */
    private void initAnimViews(View view) {
        iv_drop_end = f(view, R.id.temp_iv);

        radius = Utils.dip2px(230);

        iv_show_take = f(view, R.id.iv_click_pic);
        fl_anim_root = f(view, R.id.fl_anim_root);

        ll_drop_result = f(view, R.id.ll_drop_result_his);
        ll_drop_result.setOnClickListener(this);

        // 等布局完成后取动画区域位置和大小，并生成点集
        ViewTreeObserver vto = fl_anim_root.getViewTreeObserver();
        // Returning false skips drawing this frame. The listener stays until the frame has a
        // width, so rx, ry, rw, rh and gridPoints are set before labels are placed.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rx = (int) fl_anim_root.getX();
                ry = (int) fl_anim_root.getY();
                gridPoints = setPoint(rx, ry);
                rw = fl_anim_root.getWidth();
                rh = fl_anim_root.getHeight();

                // A width of 0 means layout is not done yet, so the listener stays for the next
                // frame.
                if (rw != 0) {
                    fl_anim_root.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return false;
            }
        });

        ViewTreeObserver vto2 = iv_drop_end.getViewTreeObserver();
        vto2.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                iv_drop_end.getLocationInWindow(des);
                // The drop target's window location is read on each pre-draw until its x is
                // non-zero.
                if (des[0] != 0) {
                    iv_drop_end.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return false;
            }
        });

        // Creates list_size line views once; addAnimLineView reuses them instead of building new
        // ones.
        for (int i = 0; i < list_size; i++) {
            LineView lineView = new LineView(getHoldingActivity());
            list_preView.add(lineView);
        }
    }

    /**
     * Moves iv_show_take along B(t) = (1-t)^2 P0 + 2t(1-t) C + t^2 P1 over 1300 ms. Example at t =
     * 0.5 with x values 540, 620, 900: 135 + 310 + 225 = 670.
     */
    public void bezierAnim() {
        isFinishAnim = false;
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new TypeEvaluator<Point>() {
            @Override
            public Point evaluate(float t, Point startValue, Point endValue) {

                int x = (int) (((1 - t) * (1 - t) * startValue.x)
                        + 2 * t * (1 - t) * ctrlPoint.x + t * t * endValue.x);
                int y = (int) ((1 - t) * (1 - t) * startValue.y
                        + 2 * t * (1 - t) * ctrlPoint.y + t * t * endValue.y);
                return new Point(x, y);
            }
        }, startPoint, endPoint);
        valueAnimator.setDuration(1300);
        // The accelerating interpolator makes the thumbnail speed up as it nears the drop target.
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                iv_show_take.setX(point.x);
                iv_show_take.setY(point.y);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isFinishAnim = true;
                // Hides the overlay here only if the list has already arrived; otherwise
                // getRecognizeList hides it once isFinishAnim is true.
                if ((iv_show_take.getVisibility() == View.VISIBLE || ll_drop_result.getVisibility() == View.VISIBLE)
                        && isGetList) {
                    ll_drop_result.setVisibility(View.GONE);
                    iv_show_take.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Grid points now holding a label; Point compares by coordinates, so contains and remove match
     * by x and y.
     */
    private List<Point> occupiedPoints = new ArrayList<Point>();

    /**
     * 设置点集
     *
     * @param x 传入起始点
     * @param y
     * @return 生成点集
     */
    private Point[] setPoint(int x, int y) {
        int k = 0;
        int dx = Utils.dip2px(72);
        Point[] p = new Point[20];
        int rowStartX = x - dx / 2;
        y = y - dx / 2;
        for (int i = 0; i < 5; i++) {
            x = rowStartX;
            y = y + dx;
            for (int j = 0; j < 4; j++) {
                Point p1 = new Point();
                x += dx;
                p1.x += x;
                p1.y = y;
                p[k++] = p1;
            }
        }
        return p;
    }

    @Nullable
    private Point getPoint(Point[] points) {
        int occupiedNum = occupiedPoints.size();
        int emptyNum = points.length - occupiedNum;
        int randomIndex = getRandomInt(0, emptyNum);
        int emptyIndex = 0;
        for (Point p1 : points) {
            if (!occupiedPoints.contains(p1)) {
                if (emptyIndex++ == randomIndex) {
                    occupiedPoints.add(p1);
                    return p1;
                }
            }
        }
        return null;
    }

    private ImageView iv_drop_end;

    /**
     * Written by dealPicResult on the main thread and read by the sender thread for the upload.
     */
    private String uploadNames = "";

    // =====================上传结果图片
    private void uploadImg(final String imgData, final String imgName) {
        Logs.d("###", "上传图片名字 = " + imgName);
        // Reset so the overlay stays until the list that follows this upload arrives.
        isGetList = false;
        OkGoUtils.postSkByOkGo("upload", BaseBean.class, new SKMapCallBack() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("token", token);
                map.put("pic", imgData);
                map.put("type_name", imgName);
                map.put("position", "");
                return map;
            }
        }, new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                getRecognizeList(1, "history", true);
            }
        });
    }

    //根据id获取图片识别结果列表
    public void getRecognizeList(final int page, final String type, final boolean afterUpload) {
        // Rereads the login values from preferences when either is empty, e.g. after signing in
        // elsewhere.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", "");
            token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", "");
        }
        // Set now because getParams reads currPage when the request is built.
        currPage = page;
        OkGoUtils.postSkByOkGo("collection_list", CollectBean.class, new SKMapCallBack() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("token", token);
                map.put("page", currPage + "");
                map.put("type", type);
                return map;
            }
        }, new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                CollectBean collectBean = (CollectBean) baseBean;
                List<CollectBean.DataBean> pageList = collectBean.getData();

                // Page 1 replaces the list. A later page adds to it, and an empty later page
                // returns without changing the panel; the next scroll to the bottom asks for it
                // again. The page is the one of the request that is answering.
                if (page < 2) {
                    list.clear();
                    list.addAll(pageList);
                } else {
                    if (pageList.size() == 0) {
                        currPage = page - 1;
                        return;
                    }
                    list.addAll(pageList);
                }

                // An empty list hides the panel by height 0; otherwise the collapsed panel shows
                // at 88 dp.
                if (list.size() == 0) {
                    upPanelLayout.setPanelHeight(0);
                } else {
                    upPanelLayout.setPanelHeight(Utils.dip2px(88));
                    adapter.addData(list);
                    adapter.notifyDataSetChanged();

                    // The list has arrived, so taps are allowed again; the overlay is hidden here
                    // only if the animation has ended.
                    isCanClick = true;
                    if (isFinishAnim) {
                        ll_drop_result.setVisibility(View.GONE);
                        iv_show_take.setVisibility(View.GONE);
                    }
                    // afterUpload is true only after an upload. The audio for the newest item is
                    // then played, unless it is the "unknown" entry.
                    if (list.size() > 0 && afterUpload) {
                        String name = list.get(0).getType_name();
                        if (isTTS && !name.equals(homeActivity.getString(R.string.unknown))) {
                            try {
                                String mp3_url = list.get(0).getList().getCategory().getType_audio();
                                // mMediaPlayer is the activity's player; reset clears any earlier
                                // track before the new URL is set, prepared and played.
                                mMediaPlayer.reset();
                                mMediaPlayer.setDataSource(mp3_url);
                                mMediaPlayer.prepare();
                                mMediaPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Tells the animation end handler that the list is in, so it may hide the
                    // overlay.
                    isGetList = true;
                }
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();

        isTTS = (boolean) SharedPreferencesUtil.getParam("SP_NAME_USER_SETTING", "SP_KEY_TTS", true);
        isKaKa = (boolean) SharedPreferencesUtil.getParam("SP_NAME_USER_SETTING", "SP_KEY_KAKA", true);
        //关闭时，默认手电是关闭的
        btn_lighter.setBackgroundResource(R.drawable.lighter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaPlayer = homeActivity.getMediaPlayer();

        // Listens for local action "101". The intent must carry the "KEY_PICTURE_INFO" bundle, or
        // onReceive fails on pictureInfo. Unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("101");
        LocalBroadcastManager.getInstance(homeActivity).registerReceiver(receiver, filter);

        // kakaPlayer 初始化
        kakaPlayer = new MediaPlayer();
    }

    /**
     * Passes the "picture_name" from the broadcast to the adapter's getDetail; only the "101"
     * action is handled.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle pictureInfo = intent.getBundleExtra("KEY_PICTURE_INFO");
            String name = pictureInfo.getString("picture_name");
            switch (action) {
                case "101":
                    adapter.getDetail(name);
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Quitting the looper ends the thread's run; messages still queued are dropped.
        super.onDestroyView();
        // One sender thread is started per view in onCreateView.
        sendImgThread.subHandler.getLooper().quit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(homeActivity).unregisterReceiver(receiver);

        if (kakaPlayer != null) {
            kakaPlayer.release();
            kakaPlayer = null;
        }
    }


    /******************************* W型相册*****************************/

    private int currImgId = -10, imgId = -2147483638;
    /**
     * Service name sent with every request; "objects" until the gallery picks another.
     */
    private String skEyeService = "objects";
    /**
     * Crop output file; onActivityResult decodes both bitmaps from it.
     */
    private final String IMAGE_FILE_LOCATION = "file:///sdcard/localPic.jpg";//temp file
    /**
     * Request codes for the album picker and the crop screen, told apart in onActivityResult.
     */
    private final int CODE_GALLERY_REQUEST = 160;
    private final int CODE_RESULT_REQUEST = 162;
    private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);

    /**
     * Five images and five service names are paired by index; the selected item's index modulo 5
     * picks the name.
     */
    private void initServiceGallery(View convertView) {
        List<Integer> picIdList = Arrays.asList(
                R.drawable.drink,
                R.drawable.fruit,
                R.drawable.all,
                R.drawable.plant,
                R.drawable.alcohol
        );

        // Order must match picIdList, since the same index picks both the image and the name.
        final String[] serviceNames = {"beverage", "fruits", "objects", "plant", "wine"};

        DravoTro gallery = f(convertView, R.id.dravotro);
        gallery.setAdapter(new SimpleAdapter(picIdList));
        int size = picIdList.size();
        // Starts the endless gallery near the middle of its range, on an item whose index maps to
        // "objects". With five items: (2147483647 - 10 + 1) / 2 + 3 = 1073741822, and 1073741822 %
        // 5 = 2, the third entry. So the first selection matches the starting value of
        // skEyeService, and the user can scroll a long way in both directions.
        gallery.setSelection((Integer.MAX_VALUE - size * 2 + 1) / 2 + (size + 1) / 2);
        gallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> ecoGalleryAdapterView, View view, int i, long l) {
                // Example: position 1073741823 gives 1073741823 % 5 = 3, "plant".
                skEyeService = serviceNames[i % serviceNames.length];
            }

            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> ecoGalleryAdapterView) {
            }
        });
    }

    /**
     * Reports Integer.MAX_VALUE - size items and maps each position to position % size, so the
     * strip repeats the images endlessly.
     */
    private final class SimpleAdapter extends BaseAdapter {
        private List<Integer> mList;
        private int size;

        public SimpleAdapter(List<Integer> srcImgId_List) {
            mList = srcImgId_List;
            size = srcImgId_List.size();
        }

        @Override
        public int getCount() {
            // Subtracting size keeps the start position in initServiceGallery inside the range.
            return Integer.MAX_VALUE - size;
        }

        @Override
        public Object getItem(int position) {
            // Example with 5 images: position 7 gives 7 % 5 = 2, the third image.
            return mList.get((position % size));
        }

        @Override
        public long getItemId(int position) {
            return (position % size);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view and only inflates a new one when none is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
            }
            ImageView iv = convertView.findViewById(R.id.iv_item_gallery);
            iv.setImageResource(mList.get((position % size)));

            return convertView;
        }
    }

    //选择头像确定路径进行裁剪.
    private void choseHeadImageFromGallery() {
        Intent intentFromGallery = new Intent();
        // 设置文件类型
        intentFromGallery.setType("image/*");
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }

    //裁剪原始的图片
    public void cropRawPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX , aspectY :宽高的比例  1:1为正方形
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX , outputY : 裁剪图片宽高  为正方形
        intent.putExtra("outputX", 480);
        intent.putExtra("outputY", 480);
        intent.putExtra("return-data", false);//true 则在data附带返回的图片信息。否则data为空
        intent.putExtra("scale", true); //黑边
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); //输出路径 uri
        //JPG 无透明度  ，PNG  可以有透明背景
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); //输出格式
        intent.putExtra("noFaceDetection", true); //是否取消人脸识别
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            Utils.showToast(getActivity(), "操作取消");
        } else {
            switch (requestCode) {
                case CODE_GALLERY_REQUEST:
                    cropRawPhoto(data.getData());
                    break;
                case CODE_RESULT_REQUEST:
                    if (data != null) {
                        try {
                            // The file is decoded twice: mBitmap is recycled after it is sent,
                            // while showBitmap must stay for the upload.
                            InputStream in = getActivity().getContentResolver().openInputStream(imageUri);
                            mBitmap = BitmapFactory.decodeStream(in);
                            in.close();
                            in = getActivity().getContentResolver().openInputStream(imageUri);
                            showBitmap = BitmapFactory.decodeStream(in);
                            in.close();
                            ll_drop_result.setVisibility(View.VISIBLE);
                            // The sender sets the photo state, starts the animation and sends
                            // mBitmap.
                            sendImgThread.subHandler.sendEmptyMessage(WHAT_BY_SDCARD);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logs.e(TAG, "onActivityResult: 未获取到剪裁后的图片");
                    }
                    break;
                case CODE_DIALOG_CAMERA:
                    // DialogActivity returns its OK label; only the permission dialog's "设置权限"
                    // label opens app settings.
                    if (data != null && "设置权限".equals(data.getStringExtra("DIALOG_OK"))) {
                        startAppSettings();
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //=================================CameraLogic================
    private String TAG = ">>>>";
    /**
     * Message codes for the sender thread: a preview frame, an album picture and a tap photo.
     */
    private static final int WHAT_BY_PREVIEW = 524;
    private static final int WHAT_BY_SDCARD = 525;
    private static final int WHAT_BY_TAKE_PHOTO = 526;
    public final int WHAT_UPLOAD = 1465;
    /**
     * Opens the back camera, records how many cameras exist for switchCamera, then sets up preview
     * and frame callback.
     */
    private void startCamera(SurfaceHolder holder) {
        mCameraCount = Camera.getNumberOfCameras();
        curCameraIndex = Camera.CameraInfo.CAMERA_FACING_BACK;
        btn_lighter.setAlpha(1f);
        try {
            mCamera = Camera.open(curCameraIndex);
            if (mCamera == null) {
                Logs.e("============", "摄像机为空");
                // A null camera ends the process.
                System.exit(0);
            }
            initCamera();
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(previewCallback);
        } catch (Exception exception) {
            exception.printStackTrace();
            // If open itself failed the camera is null, so a toast and the permission dialog are
            // shown; if a later step failed, the opened camera is released.
            if (mCamera == null) {
                Utils.showToast(homeActivity, "您的设备相机占用了");
                Logs.e("!!!", "open fail NullPointerException！！！");
                showMissingPermissionDialog();
            } else {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Chooses portrait or landscape rotation from the screen, fixes the preview at 640x480, uses
     * continuous video focus when supported, and starts the preview; errors are only logged.
     */
    private void initCamera() {
        try {
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    params.set("orientation", "portrait");
                    mCamera.setDisplayOrientation(90);
                    params.setRotation(90);
                } else {
                    params.set("orientation", "landscape");
                    mCamera.setDisplayOrientation(0);
                    params.setRotation(0);
                }
                // 640x480 must match sizeWidth and sizeHeight set in the preview callback, since
                // yuv2Bitmap reads the frame with those sizes.
                params.setPreviewSize(640, 480);
                if (params.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                }
                mCamera.setParameters(params);
                mCamera.getParameters().setPreviewFormat(ImageFormat.NV21);
                mCamera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in startCamera; while it is 0, switchCamera finds no camera and does nothing.
     */
    private int mCameraCount = 0;

    /**
     * Finds the first camera facing the other way and reopens on it; going to the front resets the
     * torch icon and dims the button, since turnOnOffLighter refuses there. With no such camera
     * nothing changes.
     */
    private void switchCamera() {
        Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < mCameraCount; i++) {
            Camera.getCameraInfo(i, mCameraInfo);
            if (curCameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    resetPreview(i);
                    btn_lighter.setBackgroundResource(R.drawable.lighter);
                    curCameraIndex = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    btn_lighter.setAlpha(0.3f);
                    break;
                }
            } else {
                if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    resetPreview(i);
                    curCameraIndex = Camera.CameraInfo.CAMERA_FACING_BACK;
                    btn_lighter.setAlpha(1f);
                    break;
                }
            }
        }
    }

    /**
     * Only one camera can be held at a time, so the old one is stopped and released before
     * Camera.open(cameraId); canSendFrame is reset so recognition starts again on the new camera.
     */
    private void resetPreview(int cameraId) {
        if (mCamera == null) {
            showMissingPermissionDialog();
        } else {
            mCamera.stopPreview(); // 停掉原来摄像头的预览
            // The frame callback is cleared before release so no frame arrives for the released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.release(); // 释放资源
            mCamera = null; // 取消原来摄像头

            mCamera = Camera.open(cameraId); // 需要打开的摄像头ID
            try {
                initCamera();
                mCamera.setPreviewDisplay(holder);

                canSendFrame = true;
                mCamera.setPreviewCallback(previewCallback);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private final class CameraCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // design for 运行时权限
            checkPermissions(needPermissions);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            //----------------------退出相机
            if (mCamera != null) {
                try {
                    // Clearing the callback first stops frames arriving while the camera is
                    // stopped and released.
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Request code for the permission dialog; its answer is handled in onActivityResult.
     */
    private final int CODE_DIALOG_CAMERA = 345;
    // 运行时权限 ************************************ start

    protected String[] needPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * 检查权限，全部已授权时打开相机
     *
     * @param needRequestPermissonList 需要检查的权限列表
     */
    private void checkPermissions(String... needRequestPermissonList) {
        // Asks only for the listed permissions; when none are listed the camera opens right away,
        // otherwise onRequestPermissionsResult continues.
        List<String> deniedPermissions = findDeniedPermissions(needRequestPermissonList);
        if (null != deniedPermissions
                && deniedPermissions.size() > 0) {
            requestPermissions(
                    deniedPermissions.toArray(
                            new String[deniedPermissions.size()]),
                    PERMISSON_REQUESTCODE);
        } else {
            //传入holder
            startCamera(holder);
        }
    }

    /**
     * 获取权限集中需要申请权限的列表
     *
     * @param permissions
     * @return
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        // A permission is listed when it is not granted, or when the platform says a rationale
        // should be shown for it.
        List<String> needRequestPermissonList = new ArrayList<String>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(getHoldingActivity(),
                    perm) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    getHoldingActivity(), perm)) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }

    /**
     * 检测是否所有的权限都已经授权
     *
     * @param grantResults
     * @return
     */
    private boolean verifyPermissions(int[] grantResults) {
        // Returns false at the first denied result; an empty array returns true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSON_REQUESTCODE) {
            // On any denial the dialog is shown and the camera stays closed, so later taps show
            // the dialog again.
            if (!verifyPermissions(grantResults)) {
                // 如果没有授予权限，就去提示用户
                showMissingPermissionDialog();
                isNeedCheck = false;
            } else {
                startCamera(holder);
            }
        }
    }

    /**
     * 在设置中显示缺失权限提示
     */
    private void showMissingPermissionDialog() {
        // Opens DialogActivity for a result under CODE_DIALOG_CAMERA with a zoom transition; the
        // OK label it returns decides whether app settings open.
        Bundle bundle = new Bundle();
        bundle.putString("DIALOG_MSG", "当前应用缺少必要权限。请点击\"设置\"-\"权限\"-打开所需权限。");
        bundle.putString("DIALOG_OK", "设置权限");

        Intent intent = new Intent(getHoldingActivity(), DialogActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, CODE_DIALOG_CAMERA);
        homeActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        // Opens this app's details page in system settings, where the user can grant permissions.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getHoldingActivity().getPackageName()));
        startActivity(intent);
    }

    private boolean isNeedCheck = true;


}
