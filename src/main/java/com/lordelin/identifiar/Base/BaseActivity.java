/*
 * Abstract base screen that builds each subclass's window in a fixed order inside onCreate. It
 * reads the intent extras through initParams, inflates bindLayout, applies the full-screen,
 * translucent-bar and orientation choices, sets the content, then hands the view to initView and
 * control to doBusiness. Subclasses make their window choices through the setters from initParams,
 * because every flag is read after that call. Clicks arrive through onClick and reach widgetClick
 * only after a repeat-click filter. It also offers a loading dialog that can be driven from any
 * thread, navigation helpers that wrap a Class and Bundle into an Intent, and queries about the
 * running task and whether the app's process is in the foreground.
 */
package com.lordelin.identifiar.Base;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.Logs;
import com.lordelin.identifiar.application.SmartApplication;
import com.lordelin.identifiar.setting.DialogActivity;
import com.lordelin.identifiar.views.BufferDialog;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read in onCreate after initParams; when true, steepStatusBar adds the translucent status and
     * navigation flags.
     */
    private boolean isSetStatusBar = false; // 是否开启沉浸式状态栏
    private boolean mAllowFullScreen = false; // 是否全屏
    /**
     * True requests landscape and false requests portrait; onCreate always sets one of the two.
     */
    private boolean isScreenLandscape = false; // 是否屏幕横向
    private String APP_NAME;    // 应用
    /**
     * Root view inflated from bindLayout with no parent, then set as the content and passed to
     * initView.
     */
    private View mContextView = null;
    protected final String TAG = getClass().getSimpleName(); // 日志TAG
    public boolean clip_ok = false;

    public LayoutInflater mLayoutInflater;
    public InputMethodManager imm;
    /**
     * Holds the most recently created or resumed BaseActivity, so a finished one is replaced once
     * the screen below it comes back. OkGoUtils.getBmpByOkGo starts its dialog from it.
     */
    public static BaseActivity activity;
    public static Class clz;

    /**
     * Only the latest dialog is held, and it is replaced only when none is showing, so the field
     * may still point to a dismissed dialog.
     */
    private BufferDialog bufferDialog;              // 加载动态
    /**
     * Fetched lazily by whichever of getRunningActivityName or foregroundCount runs first.
     */
    private ActivityManager activityManager;           //判断应用是否处于后台

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything in setup can fail, so the static reference points here even if later
        // steps throw.
        activity = this;

        this.isDebug = Logs.isDebug();
        this.APP_NAME = SmartApplication.APP_NAME;

        Logs.d(this.TAG + "-->onCreate()");

        // The inflater must exist before the try block, which uses it to inflate bindLayout.
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            Bundle bundle = getIntent().getExtras();
            // Runs before any window flag is read, which is what lets subclasses call
            // setAllowFullScreen, setSteepStatusBar or setScreenRotate from initParams.
            initParams(bundle);
            mContextView = mLayoutInflater.inflate(bindLayout(), null);

            if (this.mAllowFullScreen) {
                this.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // The platform only accepts requestWindowFeature before content is set, which is
                // why this comes ahead of setContentView.
                this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            if (this.isSetStatusBar) {
                steepStatusBar();
            }

            this.setContentView(mContextView);

            if (this.isScreenLandscape) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //横屏显示
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏显示
            }

            // initView gets the inflated root first, so doBusiness can rely on the views it has
            // looked up.
            initView(mContextView);
            doBusiness(this);
        } catch (Exception e) {
            e.printStackTrace();
            // A screen that failed to set up is not left open half built.
            throw new RuntimeException(e);
        }
    }

    //导航栏背景状态设置
    private void steepStatusBar() {
        // The translucent flags exist from KITKAT (API 19); on older versions nothing is added and
        // the bars stay as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }


    //沉浸式状态栏的设置
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setTranslucentStatus(boolean on) {
        Window win = this.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Only the translucent-status bit changes: other window flags are kept by OR-ing in the
        // bit or AND-ing with its complement, and setAttributes applies the result.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public abstract int bindLayout();

    /**
     * Receives the intent extras, or null when the intent carries none, before the layout is
     * inflated.
     */
    public abstract void initParams(Bundle parms);

    public abstract void initView(View view);

    public abstract void doBusiness(Context mContext);

    /**
     * Called from onClick only for clicks that pass fastClick, so it runs only for views that have
     * this activity set as their click listener.
     */
    public abstract void widgetClick(View v);


    @Override
    public void onClick(View v) {
        if (fastClick(v))
            this.widgetClick(v);
    }


    /**
     * 是否全屏显示。默认false(非全屏)
     *
     * @param allowFullScreen
     */
    public void setAllowFullScreen(boolean allowFullScreen) {
        this.mAllowFullScreen = allowFullScreen;
    }

    /**
     * 开启沉浸式状态栏
     *
     * @param isSetStatusBar
     */
    public void setSteepStatusBar(boolean isSetStatusBar) {
        this.isSetStatusBar = isSetStatusBar;
    }

    /**
     * 设置是否横屏显示
     */
    public void setScreenRotate(boolean isAllowScreenRotate) {
        this.isScreenLandscape = isAllowScreenRotate;
    }

    /**
     * ----------------------跳转功能----------------------
     */
    // 不带Bundle跳转
    public void startActivity(Class<?> clz) {
        // Passing null makes the two-argument version skip putExtras.
        startActivity(clz, null);
    }

    // 带Bundle跳转
    public void startActivity(Class<?> clz, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, clz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        this.startActivity(intent);
    }

    // 带Bundle且有回调
    public void startActivityForResult(Class<?> clz, Bundle bundle, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, clz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        this.startActivityForResult(intent, requestCode);
    }


    // 传入泛型，不再需要强转
    @SuppressWarnings("unchecked")
    public <T extends View> T f(int resId) {
        // The cast is unchecked: a wrong T fails with ClassCastException where the result is
        // assigned, and an id not in the layout gives null.
        return (T) super.findViewById(resId);
    }

    /**
     * ----------------------生命周期监听----------------------
     */
    @Override
    protected void onResume() {
        super.onResume();
        activity = this;
        Logs.d(this.TAG + "--->onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logs.d(this.TAG + "--->onStart()");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.d(this.TAG + "--->onDestroy()");
        // Dismissal is posted to the UI thread, so a loading dialog still showing is closed when
        // the screen is destroyed.
        dismissDialog();
    }

    /**
     * 判断快速点击
     *
     * @param view
     * @return false 不超过500为false
     */
    private boolean fastClick(View view) {
        // A click is dropped only when it hits the same view id as the last accepted click within
        // MIN_DURATION_SW ms of it, and dropped clicks do not move lastClick. Example: id A at
        // 1000 ms is accepted, A at 1300 is dropped (300 < 500), A at 1550 is accepted (550 after
        // 1000), and id B at 1100 would be accepted at once.
        int currId = view.getId();
        long currClick = SystemClock.uptimeMillis();
        if (currClick - lastClick < MIN_DURATION_SW && (currId == lastId)) {
            return false;
        } else {
            lastClick = currClick;
            lastId = currId;
            return true;
        }
    }

    /**
     * State of the last accepted click, kept per activity instance.
     */
    private long lastClick = 0;
    private int lastId = 0;
    /**
     * Milliseconds, compared against differences of SystemClock.uptimeMillis.
     */
    public static final int MIN_DURATION_SW = 500;
    public static final String TIP_TOO_FREQUENT = "不要点击这么快嘛！";

    //******提示加载动画********//
    public void showDialog(final String tips) {
        // Posted to the UI thread so that background network callbacks can call this directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new dialog is built only when none exists or the last one is hidden, so calls
                // made while one is showing keep the current dialog and its text.
                if (bufferDialog == null || !bufferDialog.isShowing()) {
                    bufferDialog = new BufferDialog(BaseActivity.this, R.style.Dialog,tips);
                    bufferDialog.setCanceledOnTouchOutside(false);  //点击外部无反应
                    bufferDialog.show();
                }
            }
        });
    }
    //******提示加载动画********//
    public void showDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bufferDialog == null || !bufferDialog.isShowing()) {
                    bufferDialog = new BufferDialog(BaseActivity.this, R.style.Dialog);
                    bufferDialog.setCanceledOnTouchOutside(false);  //点击外部无反应

                    bufferDialog.show();
                }
            }
        });
    }

    //******隐藏加载动画********//
    public void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog was ever created or the current one is already
                // hidden.
                if (bufferDialog != null && bufferDialog.isShowing()) {
                    bufferDialog.dismiss();
                }
            }
        });
    }


    /**
     * 获取虚拟按键的高度 不包括状态栏
     */
    public int getNavigationBarHeight() {
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        int navigationBarHeight;
        // Having neither a hardware menu key nor a back key is taken to mean on-screen navigation
        // keys, so the height in pixels comes from the system dimen navigation_bar_height; if
        // either key is present the result is 0.
        if (!hasMenuKey && !hasBackKey) {
            // 有虚拟按键，获取虚拟按键高度
            Resources resources = this.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        } else {
            // 没有虚拟按键
            navigationBarHeight = 0;
        }
        return navigationBarHeight;
    }


    /**
     * 网络异常提示
     */
    public void showNetworkFail() {
        Bundle bundle = new Bundle();
        bundle.putString("DIALOG_MSG", "网络异常,请检查网络设置");
        bundle.putString("DIALOG_OK", "去设置");
        startActivity(DialogActivity.class, bundle);
        // Must follow startActivity so that this launch gets the zoom animation pair.
        this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * 获取当前Activity名 包名.activity名
     *
     * @return className
     */
    public String getRunningActivityName() {
        if (activityManager == null)
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String className = null;
        // Get the info from the currently running task
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        // Reads the top activity of the single most recent task, as requested by
        // getRunningTasks(1).
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        className = componentInfo.getClassName();
        return className;
    }

    /**
     * 判断在前台
     *
     * @return true 在前台
     */
    public boolean isAppRunning() {
        // True when at least one process named after this package reports foreground importance.
        return foregroundCount() == 0 ? false : true;
    }

    /**
     * 统计在前台的本应用进程数量
     *
     * @return 数量
     */
    @SuppressWarnings("NewApi")
    private int foregroundCount() {
        if (activityManager == null)
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int foregroundActivities = 0;
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as zero, so isAppRunning then returns false.
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Matches the exact process name, so processes whose names add a suffix to the
                // package name are not counted.
                if (appProcess.processName.equals(packageName) && appProcess.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    foregroundActivities++;
            }
        }
        return foregroundActivities;
    }

    /**
     * ****************************变量区****************************
     */    private boolean isDebug;

}
