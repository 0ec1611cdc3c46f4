// 替身（stand-in）：代替 OkGo 网络库的 GET 请求。
package com.lzy.okgo.request;

import okhttp3.Request;

public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request build(Request.Builder builder) {
        return builder.get().build();
    }
}
