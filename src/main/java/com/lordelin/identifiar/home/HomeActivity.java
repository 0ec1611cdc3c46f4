/*
 * Hosts the app's three main pages (favorites, camera home and see-more) in a pager that cannot be
 * swiped and is tied to a TabLayout with icon tabs, starting on the middle tab. Tab events for
 * positions 0 and 1 are passed on to listeners that the pages register through the two setters,
 * and the window's fullscreen flag follows the camera tab. Each onStart posts a version check and
 * opens an update dialog when the server's version code is higher. A network service runs from
 * onCreate until onDestroy or a double back press, and one shared MediaPlayer is created on demand
 * and reset each time it is handed out.
 */
package com.lordelin.identifiar.home;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.Base.BaseFragment;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SelectorFactory;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.beans.SKBean.VersionBean;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.setting.DialogActivity;
import com.lordelin.identifiar.setting.UserActivity;
import com.lordelin.identifiar.sevices.NetWorkService;
import com.lordelin.identifiar.views.NoScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页
 */
public class HomeActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ImageView iv_i;
    private NoScrollViewPager viewPager;
    /**
     * The first three entries are the default icons and the last three the selected icons, in tab
     * order; tab i uses imgIds[i] and imgIds[len + i], so with three tabs the middle tab uses
     * entries 1 and 4.
     */
    private int imgIds[] = {R.drawable.collection, R.drawable.homepage,
            R.drawable.kankan, R.drawable.collection_selected,
            R.drawable.homepage_selected, R.drawable.kankan_selected};
    /**
     * Both listeners are called without null checks, so the pages must register them before their
     * tab is selected, unselected or reselected.
     */
    private OnTabSelectListener onTabSelectListener;
    private OnCameraTabSelectListener onCameraTabSelectListener;
    private MediaPlayer mMediaPlayer;
    /**
     * Uptime of the last back press that showed the exit hint; 0 before the first press.
     */
    private long firstTime = 0;
    /**
     * Token and uid are loaded on demand in getAirVersion and reused after that.
     */
    private String token;
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(HomeActivity.this, NetWorkService.class));
    }

    @Override
    public void initParams(Bundle params) {

    }

    @Override
    public int bindLayout() {
        return R.layout.activity_home;
    }

    @Override
    public void initView(View view) {

        tabLayout = f(R.id.home_tab);
        viewPager = f(R.id.home_vp);
        iv_i = f(R.id.iv_home_to_i);
        iv_i.setOnClickListener(this);

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // With swiping off, pages change only by tapping a tab.
        viewPager.setNoScroll(true);

        List<BaseFragment> fragments = new ArrayList<>();

        fragments.add(FavoriteFragment.newInstance("收藏页面"));
        fragments.add(CameraFragment.newInstance("首页"));
        fragments.add(SeeMoreFragment.newInstance("看看页面"));

        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // 页面关联
        tabLayout.setupWithViewPager(viewPager);

        // Tabs are created by setupWithViewPager from the adapter, so the tab count equals the
        // fragment count and must fit the imgIds layout.
        int len = tabLayout.getTabCount();
        for (int i = 0; i < len; i++) {

            // This local view hides the field of the same name, which is why the tab is looked up
            // through this.tabLayout.
            View tabLayout = LayoutInflater.from(this).inflate(R.layout.tab_image, null);

            ImageView img_tab = tabLayout.findViewById(R.id.iv_tab);
            TabLayout.Tab tab = this.tabLayout.getTabAt(i);

            // Each selector shows the default icon normally and the selected icon when the tab is
            // selected.
            img_tab.setImageDrawable(SelectorFactory.newGeneralSelector().setDefaultDrawable(this, imgIds[i])
                    .setSelectedDrawable(this, imgIds[len + i]).create());

            tab.setCustomView(tabLayout);
        }

        // 设置首页为Tab选中状态
        viewPager.setCurrentItem(1);
        // The middle tab is selected before the listener is added, so this first selection does
        // not reach the page listeners.
        tabLayout.getTabAt(1).select();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Window window = getWindow();
                WindowManager.LayoutParams attrs = window.getAttributes();
                // Fullscreen is cleared on every selection and set again only for the camera tab
                // at position 1.
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.setAttributes(attrs);

                // Position 2, the see-more tab, has no case and so is not forwarded.
                switch (tab.getPosition()) {
                    case 0:
                        onTabSelectListener.onTabSelected(tab);
                        break;
                    case 1:
                        onCameraTabSelectListener.onTabSelected(tab);
                        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                switch (tab.getPosition()) {
                    case 0:
                        onTabSelectListener.onTabUnselected(tab);
                        break;
                    case 1:
                        onCameraTabSelectListener.onTabUnselected(tab);
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                switch (tab.getPosition()) {
                    case 0:
                        onTabSelectListener.onTabReselected(tab);
                        break;
                    case 1:
                        onCameraTabSelectListener.onTabReselected(tab);
                        break;
                }
            }
        });

    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        getAirVersion();
    }

    /**
     * Returns the single shared player; it is reset on every call, so a caller always gets an idle
     * player and must set a data source again.
     */
    public MediaPlayer getMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        mMediaPlayer.reset();

        return mMediaPlayer;
    }

    @Override
    protected void onDestroy() {
        // The player is stopped and released, and the field is cleared, so a later getMediaPlayer
        // would build a new one.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        stopService(new Intent(HomeActivity.this, NetWorkService.class));
        super.onDestroy();
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.iv_home_to_i:
                startActivity(UserActivity.class);
                break;
        }
    }

    private void getAirVersion() {
        final int currVersion = Utils.getAPPVersionCode(this);
        // The values are read from preferences only while one of them is empty, so after a login
        // saves them the next onStart picks them up.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uid)) {
            token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", "");
            uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", "");
        }

        OkGoUtils.postSkByOkGo("edition", VersionBean.class, new SKMapCallBack() {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("token", token);
                map.put("type", "android");
                return map;
            }
        }, new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {

                // The cast relies on postSkByOkGo building the response as the VersionBean class
                // passed in.
                VersionBean vb = (VersionBean) baseBean;
                int airCode = vb.getData().getEdition_code();
                // For example, installed code 5 and server code 6 open the dialog, while equal
                // codes do nothing.
                if (airCode > currVersion) {
                    showVersionDialogs(vb.getData().getEdition_content());
                }

            }
        });
    }

    private void showVersionDialogs(String edition_content) {
        Bundle bundle = new Bundle();
        bundle.putString("DIALOG_MSG", edition_content);
        bundle.putString("DIALOG_OK", "立即更新");
        // The dialog is started without asking for a result, so this activity does not read which
        // button was pressed.
        startActivity(DialogActivity.class, bundle);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * 回调
     */
    public interface OnTabSelectListener {
        void onTabSelected(TabLayout.Tab tab);

        void onTabUnselected(TabLayout.Tab tab);

        void onTabReselected(TabLayout.Tab tab);
    }

    /**
     * 回调
     */
    public interface OnCameraTabSelectListener {
        void onTabSelected(TabLayout.Tab tab);

        void onTabUnselected(TabLayout.Tab tab);

        void onTabReselected(TabLayout.Tab tab);
    }

    public void setOnTabSelectListener(OnTabSelectListener onTabSelectListener) {
        this.onTabSelectListener = onTabSelectListener;
    }

    public void setOnCameraTabSelectListener(OnCameraTabSelectListener onCameraTabSelectListener) {
        this.onCameraTabSelectListener = onCameraTabSelectListener;
    }

    /**
     * 按两下退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms exit; for example, presses at 10000 and 11500 ms exit,
        // while presses at 10000 and 12500 ms only show the hint again and move firstTime to
        // 12500.
        long secondTime = SystemClock.uptimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (secondTime - firstTime < 2000) {
                stopService(new Intent(HomeActivity.this, NetWorkService.class));
                // System.exit ends the whole process, so the service is stopped first and
                // onDestroy is not relied on.
                System.exit(0);
            } else {
                Toast.makeText(HomeActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = SystemClock.uptimeMillis();
            }
            // Back is always consumed here, so the activity is never closed through the normal
            // back handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final class FragmentAdapter extends FragmentPagerAdapter {

        /**
         * Stays null when the one-argument constructor is used, so only the two-argument form
         * gives a usable adapter.
         */
        private List<BaseFragment> fragmentList;

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public FragmentAdapter(FragmentManager fm, List<BaseFragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
