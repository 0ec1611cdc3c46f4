/*
 * Shows a two-page introduction in a ViewPager on first run, then hands over to HomeActivity. The
 * first-run flag is read in initParams, and when it is already false the activity starts
 * HomeActivity and finishes at once. The first page's next button moves to page two, whose enter
 * button and agreement link both clear the flag. Two dot images track which page is selected.
 */
package com.lordelin.identifiar.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.login.LoginManager;
import com.lordelin.identifiar.setting.UserAgreementActivity;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

    private ViewPager viewPager;
    private ImageView iv1;
    private ImageView iv2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        //隐藏状态栏
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams params = window.getAttributes();
        // Immersive mode with the navigation bar hidden; these window settings are made before
        // super.onCreate runs.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(params);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initParams(Bundle params) {
        LoginManager.getUserBean(this);
        // The default of true means a first launch with no stored value shows the guide.
        if (!(boolean) SharedPreferencesUtil.getParam("sp_is_first", "key_is_first", true)) {
            startActivity(HomeActivity.class);   //非首次启动，直接进入主页
            finish();
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_guide;
    }

    @Override
    public void initView(View view) {
        viewPager = f(R.id.vp_guide);
        iv1 = f(R.id.iv_point1);
        iv2 = f(R.id.iv_point2);
        List<View> mViewList = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the pager adapter attaches them to its container when pages are
        // created.
        View view1 = inflater.inflate(R.layout.guide_1, null);
        View view2 = inflater.inflate(R.layout.guide_2, null);
        mViewList.add(view1);
        mViewList.add(view2);
        viewPager.setAdapter(new ViewPagerAdapter(mViewList));
        ImageView iv_next = view1.findViewById(R.id.guide1_tv_next);
        TextView tv_enter = view2.findViewById(R.id.guide2_tv_enter);
        TextView tv_agreement = view2.findViewById(R.id.tv_guide_agreement);
        // The activity itself is passed as the click listener, so clicks on all three views are
        // handled by this activity's click code.
        iv_next.setOnClickListener(this);
        tv_enter.setOnClickListener(this);
        tv_agreement.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 highlights the first dot, and any other position highlights the
                // second, which covers page two of two.
                if (position == 0) {
                    iv1.setImageResource(R.drawable.oval_guide);
                    iv2.setImageResource(R.drawable.oval_guide_grey);
                } else {
                    iv2.setImageResource(R.drawable.oval_guide);
                    iv1.setImageResource(R.drawable.oval_guide_grey);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.guide1_tv_next:

                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_guide_agreement://用户协议
                startActivity(UserAgreementActivity.class);

                // Clears the first-run flag without finishing, so pressing back returns to the
                // guide, but the next launch goes straight to HomeActivity.
                SharedPreferencesUtil.setParam("sp_is_first", "key_is_first", false);
                break;
            case R.id.guide2_tv_enter:

                startActivity(HomeActivity.class);
                SharedPreferencesUtil.setParam("sp_is_first", "key_is_first", false);
                // Finishing removes the guide from the back stack, so pressing back from
                // HomeActivity does not show it again.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Serves a fixed list of prebuilt views, and each page object is the View itself.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private List<View> mViewList;

        public ViewPagerAdapter(List<View> mViewList) {
            this.mViewList = mViewList;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the view itself as its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //初始化要显示的View
            container.addView(mViewList.get(position));

            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the list keeps it, so the same instance is added again if
            // the page comes back.
            container.removeView(mViewList.get(position));
        }
    }
}
