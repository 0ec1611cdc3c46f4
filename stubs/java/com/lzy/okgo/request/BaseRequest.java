// 替身（stand-in）：代替 OkGo 网络库的请求基类（tag、缓存、执行）。
package com.lzy.okgo.request;

import android.os.Handler;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.AbsCallback;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求在 okhttp 的线程池执行，响应体在后台读取，结果 post 回主线程
 */
public abstract class BaseRequest<R extends BaseRequest<R>> {
    /** 内存缓存：缓存键 -> 最近一次成功的数据 */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    protected final String url;
    private Object tag;
    private String cacheKey;
    private CacheMode cacheMode = CacheMode.NO_CACHE;

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    /** 子类设置请求方法和请求体 */
    protected abstract Request build(Request.Builder builder);

    @SuppressWarnings("unchecked")
    public <T> void execute(final AbsCallback<T> callback) {
        final Handler delivery = OkGo.getInstance().getDelivery();
        final String key = cacheKey != null ? cacheKey : url;
        final boolean useCache = cacheMode != CacheMode.NO_CACHE;
        Call call = OkGo.getInstance().getOkHttpClient().newCall(build(new Request.Builder().url(url).tag(tag)));

        if (useCache) {
            final T cached = (T) CACHE.get(key);
            if (cached != null) {
                // Cached data goes to onSuccess with a null response. The library's callbacks
                // report a cache hit through a separate onCacheSuccess.
                deliver(delivery, call, callback, cached, null, null);
                if (cacheMode == CacheMode.IF_NONE_CACHE_REQUEST) {
                    return;
                }
            }
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(delivery, call, callback, null, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    T data = callback.convertResponse(response);
                    if (useCache) {
                        // This cache lives only in process memory and never expires. The library
                        // stores its cache in an on-disk database and honours a cache time.
                        CACHE.put(key, data);
                    }
                    deliver(delivery, call, callback, data, response, null);
                } catch (Exception e) {
                    deliver(delivery, call, callback, null, response, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /** 在主线程回调；请求已被取消则不回调 */
    private static <T> void deliver(Handler delivery, final Call call, final AbsCallback<T> callback,
                                    final T data, final Response response, final Exception e) {
        delivery.post(new Runnable() {
            @Override
            public void run() {
                if (call.isCanceled()) {
                    return;
                }
                if (e == null) {
                    callback.onSuccess(data, call, response);
                } else {
                    callback.onError(call, response, e);
                }
            }
        });
    }
}
