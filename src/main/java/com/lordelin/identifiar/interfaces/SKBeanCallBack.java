/*
 * Base class for server-request callbacks. Subclasses must handle success, while onFailCode by
 * default only logs the code and message, so overriders call super to keep that log.
 */
package com.lordelin.identifiar.interfaces;

import com.lordelin.identifiar.Utils.Logs;
import com.lordelin.identifiar.beans.SKBean.BaseBean;

/**
 * 服务器请求回调：code为0时onSuccess，否则onFailCode
 */
public abstract class SKBeanCallBack {

    public abstract void onSuccess(BaseBean baseBean);

    public void onFailCode(int code, String msg) {
        Logs.e("SKBeanCallBack", "onFailCode: code = " + code + " , msg = " + msg);
    }
}
