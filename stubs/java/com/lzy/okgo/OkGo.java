// 替身（stand-in）：代替未在仓库发布的 OkGo 网络库（com.lzy.net:okgo），只写 app 调用到的成员，基于 okhttp3。
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * 网络入口：一个共享的 OkHttpClient（超时 10 秒），回调经主线程 Handler 分发
 */
public class OkGo {
    private static OkGo instance;

    private final OkHttpClient okHttpClient;
    private final Handler delivery = new Handler(Looper.getMainLooper());

    private OkGo() {
        // Timeouts are fixed at 10 seconds and the client cannot be changed. The library's OkGo
        // lets callers set timeouts, interceptors and cookie handling through its own setters.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized OkGo getInstance() {
        if (instance == null) {
            instance = new OkGo();
        }
        return instance;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * 主线程 Handler，请求结果都从这里回到主线程
     */
    public Handler getDelivery() {
        return delivery;
    }

    /**
     * 取消带有该 tag 的排队中和进行中的请求，被取消的请求不再回调
     */
    public void cancelTag(Object tag) {
        Dispatcher dispatcher = okHttpClient.dispatcher();
        for (Call call : dispatcher.queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : dispatcher.runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
