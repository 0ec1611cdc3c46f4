/*
 * Two-way callback for a network result: the parsed bean arrives as an untyped Object, so
 * receivers must cast it.
 */
package com.lordelin.identifiar.interfaces;

/**
 * 网络请求成功后回调解析好的Bean，失败时回调onError
 */
public interface BeanCallBack {
    void onSuccess(Object t);

    /** 网络请求失败，或返回的数据解析不了 */
    void onError(Exception e);
}
