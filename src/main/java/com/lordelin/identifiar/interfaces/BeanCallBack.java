package com.lordelin.identifiar.interfaces;

/**
 * 网络请求成功后回调解析好的Bean
 */
public interface BeanCallBack {
    void onSuccess(Object t);
}
