/*
 * Opens a web page for a given branch in a rounded WebView, passing the uid, token and type name
 * from the starting intent as query parameters. doBusiness sets up the WebView, closes at once
 * when there is no network, and otherwise loads the page and lets the back key move through the
 * page history first. Tapping the root layout or the close icon finishes with the zoom animation.
 * onDestroy empties the WebView, detaches it and destroys it.
 */
package com.lordelin.identifiar.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.NetUtils;
import com.lordelin.identifiar.views.RoundWebView;

public class WebActivity extends BaseActivity {

    private ImageView iv_close;
    private RelativeLayout rl_root;
    private RoundWebView mWebView;
    private String branch;
    private String typeName;
    private String uid;
    private String token;

    @Override
    public void initParams(Bundle params) {
        branch = params.getString("branch");
        typeName = params.getString("type_name");
        uid = params.getString("uid");
        token = params.getString("token");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle params = intent.getExtras();
        // Extras are checked for null here, so reusing the activity without extras keeps the
        // earlier values.
        if (params != null) {
            branch = params.getString("branch");
            typeName = params.getString("type_name");
            uid = params.getString("uid");
            token = params.getString("token");
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_web;
    }

    @Override
    public void initView(View view) {
        mWebView = f(R.id.web_wv_bk);
        rl_root = f(R.id.web_rl_root_h5);
        rl_root.setOnClickListener(this);
        iv_close = f(R.id.web_iv_close);
        iv_close.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        // No-cache mode makes each page load come from the network, even though the app cache is
        // switched on below.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置缓存
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true); // 自动请求网络图片
        // Returning right after finish keeps the URL from being built or loaded when offline.
        if (!NetUtils.isConnected(this)) {
            showNetworkFail();
            finish();
            return;
        }
        // Values are encoded, so +, &, = and Chinese names reach the page as given.
        String h5url = "https://h5.example/Index/" + branch + ".html?uid="
                + Uri.encode(uid) + "&token=" + Uri.encode(token) + "&type_name=" + Uri.encode(typeName);
        mWebView.loadUrl(h5url);
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back is consumed only while the page has history; otherwise returning false lets
                // the activity handle it and close.
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    mWebView.goBack(); // goBack()表示返回WebView的上一页面
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.web_rl_root_h5:
                finish();
                break;

            case R.id.web_iv_close:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // The view is cleared, removed from its parent and only then destroyed, and the field
            // is set to null so no later call reaches a destroyed view.
            mWebView.loadDataWithBaseURL(null, "", "text/html",
                    "utf-8", null);
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }
}
