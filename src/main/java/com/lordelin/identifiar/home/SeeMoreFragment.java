/*
 * Fragment for the see-more tab; it inflates fragment_see_more and binds no views and handles no
 * clicks.
 */
package com.lordelin.identifiar.home;

import android.os.Bundle;
import android.view.View;

import com.lordelin.identifiar.Base.BaseFragment;
import com.lordelin.identifiar.R;

/**
 * 详细信息页面
 * */
public class SeeMoreFragment extends BaseFragment {

    public SeeMoreFragment() {
        // Required empty public constructor
    }

    /**
     * HomeActivity builds this page through this factory, passing a label that ends up in the
     * arguments.
     */
    public static SeeMoreFragment newInstance(String param) {
        SeeMoreFragment fragment = new SeeMoreFragment();
        Bundle args = new Bundle();
        // The value is stored under ARG_PARAM, which BaseFragment reads back.
        args.putString(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {

    }

    @Override
    public void widgetClick(View v) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_see_more;
    }

}
