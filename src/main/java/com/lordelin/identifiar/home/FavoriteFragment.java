/*
 * Shows the user's collected items in a ListView, requesting pages from "collection_list" through
 * OkGoUtils.postSkByOkGo with uid, token, page and type. Page 1 is loaded when the view is built
 * and when HomeActivity reports this tab selected, and reaching the bottom and stopping loads the
 * next page. Results go into list, which the ListSwipeAdapter shares, and the adapter is refreshed
 * after each change. A local broadcast with action "101" carries a picture name to
 * adapter.getDetail; the receiver is registered in onCreate and removed in onDestroy.
 */
package com.lordelin.identifiar.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lordelin.identifiar.Base.BaseFragment;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.beans.SKBean.CollectBean;
import com.lordelin.identifiar.home.adapter.ListSwipeAdapter;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteFragment extends BaseFragment {

    /**
     * Set in onAttach, which runs before onCreate, so the receiver registration in onCreate can
     * use it.
     */
    private HomeActivity homeActivity;
    private ListSwipeAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it must be cleared and filled in place
     * rather than replaced.
     */
    private List<CollectBean.DataBean> list = new ArrayList<>();
    /**
     * The ListView is static so that setListViewPosition can reach it without an instance. It
     * refers to the view from the most recent initView, until that view is destroyed.
     */
    private static ListView listView;
    private String uid;
    private String token;
    /**
     * The last page requested; it starts at 1 and is raised by the scroll listener.
     */
    private int currPage = 1;

    public static FavoriteFragment newInstance(String param) {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        homeActivity = (HomeActivity) getHoldingActivity();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_favorite;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // Credentials are read each time the view is built, and an empty value is read again in
        // getCollectList.
        token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", "");
        uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", "");
        listView = f(view, R.id.lv_favorite);
        adapter = new ListSwipeAdapter(homeActivity, list, this, false);
        listView.setAdapter(adapter);
        getCollectList(1, "collection");
        //listview返回顶部
        homeActivity.setOnTabSelectListener(null);
        homeActivity.setOnTabSelectListener(new HomeActivity.OnTabSelectListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                getCollectList(1, "collection");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the tab scrolls back to the top instead of reloading.
                listView.smoothScrollToPositionFromTop(0, 0);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            //最后一个可见item之后的位置
            int lastVisibleItem;
            //item总数
            int totalCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // lastVisibleItem is one past the last visible index, so it equals totalCount only
                // when the last row is on screen. For example, first 10 with 5 visible and 15 in
                // total gives 15 == 15, and once scrolling goes idle the next page is requested.
                if (totalCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
                    currPage += 1;
                    getCollectList(currPage, "collection");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleItem = firstVisibleItem + visibleItemCount;
                totalCount = totalItemCount;
            }
        });

    }

    @Override
    public void widgetClick(View v) {

    }

    /**
     * Valid only between initView and onDestroyView; outside that window listView is null and this
     * call throws NullPointerException.
     */
    public static void setListViewPosition(int position) {
        listView.smoothScrollToPositionFromTop(position, 0);
    }

    /**
     * 获取收藏列表信息
     */
    public void getCollectList(final int page, final String type) {
        // Reloads the credentials when either one is empty, so values stored in preferences after
        // the view was built are picked up.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", "");
            token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", "");
        }
        // onSuccess checks the page of the request that is answering.
        currPage = page;
        OkGoUtils.postSkByOkGo("collection_list", CollectBean.class,
                new SKMapCallBack() {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<>();
                        map.put("uid", uid);
                        map.put("token", token);
                        // The page is sent as text, so 2 becomes "2".
                        map.put("page", page + "");
                        map.put("type", type);
                        return map;
                    }
                }, new SKBeanCallBack() {
                    @Override
                    public void onSuccess(BaseBean baseBean) {
                        CollectBean collectBean = (CollectBean) baseBean;
                        List<CollectBean.DataBean> pageList = collectBean.getData();
                        // The first page clears and refills the list. A later page appends only
                        // when it is non-empty, and an empty later page returns without notifying
                        // the adapter; the next scroll to the bottom asks for that page again.
                        if (page < 2) {
                            list.clear();
                            list.addAll(pageList);
                        } else if (pageList.size() != 0) {
                            list.addAll(pageList);
                        } else {
                            // Rolls back one step, so an empty page 3 leaves currPage at 2.
                            currPage = page - 1;
                            return;
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The bundle is read before the action is checked, so every intent delivered here must
            // carry KEY_PICTURE_INFO, or getString is called on null.
            String name = intent.getBundleExtra("KEY_PICTURE_INFO").getString("picture_name");
            switch (action) {
                case "101":
                    adapter.getDetail(name);
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Matches only action "101", so through this registration the switch above sees just that
        // case.
        IntentFilter filter = new IntentFilter("101");
        LocalBroadcastManager.getInstance(homeActivity).registerReceiver(receiver,filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the static reference so the destroyed view is not held after the fragment's view
        // goes away.
        listView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same receiver instance registered in onCreate; homeActivity is still set
        // at this point.
        LocalBroadcastManager.getInstance(homeActivity).unregisterReceiver(receiver);
    }
}
