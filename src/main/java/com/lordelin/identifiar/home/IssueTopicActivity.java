/*
 * A screen built on BaseActivity's hooks: bindLayout supplies the layout, initView wires the back
 * button, and widgetClick finishes the activity when that button's id arrives. initParams and
 * doBusiness are empty, so the page shows only its static layout.
 */
package com.lordelin.identifiar.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;

/**
 * 话题页（列表条目的话题按钮进入）
 */
public class IssueTopicActivity extends BaseActivity {
    private TextView tv_back;

    @Override
    public void initParams(Bundle params) {

    }

    @Override
    public int bindLayout() {
        return R.layout.activity_issue_topic;
    }

    @Override
    public void initView(View view) {
        tv_back = f(R.id.tv_issue_topic_back);
        // The activity itself is the click listener; widgetClick matches this view's id.
        tv_back.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.tv_issue_topic_back:
                finish();
                break;
        }
    }
}
