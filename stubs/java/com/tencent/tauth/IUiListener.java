// 替身（stand-in）：代替未在仓库发布的 QQ 互联 SDK 的回调接口。
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
