/*
 * Abstract fragment base that inflates getLayoutId without attaching it, passes the view to
 * initView, and routes clicks through a time filter to widgetClick. The host must be a
 * BaseActivity: onAttach casts the context and keeps it for toasts and for subclass use. An
 * optional string argument under ARG_PARAM is read in onCreate and returned by getParam.
 */
package com.lordelin.identifiar.Base;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordelin.identifiar.Utils.Utils;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    public static final String ARG_PARAM = "param1";

    private String mParam;

    protected BaseActivity mActivity;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // mParam stays null when no arguments were set or the key is absent.
            mParam = getArguments().getString(ARG_PARAM);
        }
    }

    protected BaseActivity getHoldingActivity() {
        return mActivity;
    }

    public String getParam(){
        return mParam;
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of any other type throws ClassCastException here.
        mActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view, savedInstanceState);
        return view;
    }

    protected abstract int getLayoutId();

    // 传入泛型，不再需要强转
    @SuppressWarnings("unchecked")
    public <T extends View> T f(View view, int resId) {
        return (T) view.findViewById(resId);
    }

    protected abstract void initView(View view, Bundle savedInstanceState);

    @Override
    public void onClick(View v) {
        if (fastClick())
            widgetClick(v);
    }

    public abstract void widgetClick(View view);

    private boolean fastClick() {
        // Unlike BaseActivity, the view is not checked: any click within 500 ms of the last
        // accepted one, on any view, is dropped and shows a toast.
        currClick = SystemClock.uptimeMillis();
        if (currClick - lastClick < MIN_DURATION_SW) {
            Utils.showToast(getHoldingActivity(), TIP_TOO_FREQUENT);
            return false;
        } else {
            lastClick = currClick;
            return true;
        }
    }

    private long currClick;
    private long lastClick = 0;
    private final static int MIN_DURATION_SW = 500;
    private final static String TIP_TOO_FREQUENT = "不要点击这么快嘛！";


}
