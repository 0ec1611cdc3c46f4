// 替身（stand-in）：代替 OkGo 网络库的回调基类。
package com.lzy.okgo.callback;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 请求回调：convertResponse 在后台线程把响应转成数据，onSuccess/onError 在主线程调用
 */
public abstract class AbsCallback<T> {

    /** 后台线程中读取响应体，转换失败抛出异常即走 onError */
    public abstract T convertResponse(Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response);

    /** 非 2xx 响应或 IO 失败；response 可能为 null */
    public void onError(Call call, Response response, Exception e) {
        Log.e("OkGo", "request " + (call == null ? "" : call.request().url())
                + " failed" + (response == null ? "" : ", code " + response.code()) + ": " + e);
    }
}
