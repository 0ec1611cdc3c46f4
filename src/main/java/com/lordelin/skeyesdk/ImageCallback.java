package com.lordelin.skeyesdk;

/**
 * 识别结果回调：收到服务器返回的 JSON，或 SDK 自己给出的错误 JSON。
 */
public interface ImageCallback {

    void recognitionInfo(String info);
}
