// 替身（stand-in）：代替 QQ 互联 SDK 的错误对象，只含 app 读取的字段。
package com.tencent.tauth;

public class UiError {
    public final String errorDetail;

    public UiError(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
