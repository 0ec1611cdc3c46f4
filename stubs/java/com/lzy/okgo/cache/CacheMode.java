// 替身（stand-in）：代替 OkGo 网络库的缓存模式枚举，只含 app 用到的模式。
package com.lzy.okgo.cache;

public enum CacheMode {
    /** 不使用缓存，总是请求网络 */
    NO_CACHE,
    /** 有缓存就用缓存，没有才请求网络 */
    IF_NONE_CACHE_REQUEST,
    /** 先回调缓存（如果有），再请求网络 */
    FIRST_CACHE_THEN_REQUEST
}
