/*
 * Wraps OkGo requests and turns their string or bitmap results into callback calls. postByOkGo and
 * postSkByOkGo post the parameters held by an SKMapCallBack, tag the request with that object,
 * parse the JSON body with Gson into the given class, and report through BeanCallBack or
 * SKBeanCallBack. The SK path also checks the code field of BaseBean, and adds a connectivity
 * check and caching. getBmpByOkGo loads an image. When offline, the image and SK paths open
 * DialogActivity instead of calling their callbacks.
 */
package com.lordelin.identifiar.Utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.application.SmartApplication;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.interfaces.BeanCallBack;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKBmpCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.login.LoginManager;
import com.lordelin.identifiar.setting.DialogActivity;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.BitmapCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;

import okhttp3.Call;
import okhttp3.Response;

/**
 * ok网络工具类
 */

public class OkGoUtils {

    /**
     * 通用网络请求（不缓存数据）
     * @param clz   json返回的json的数据类型
     * @param url   请求URL
     * @param skMapCallBack 请求参数及请求tag
     * @param beanCallBack  网络访问成功后回调Bean
     * @param <T>   泛型
     */
    public static <T> void postByOkGo(final Class<T> clz,String url, final SKMapCallBack skMapCallBack, final BeanCallBack beanCallBack){
        // Cancels any request still running under the same SKMapCallBack tag, so only the latest
        // call per callback object can deliver a result.
        OkGo.getInstance().cancelTag(skMapCallBack);   //取消请求
        // With NO_CACHE every call goes to the network, even though a fixed cache key is set.
        PostRequest stringPostRequest = OkGo.post(url).tag(skMapCallBack)
                .cacheKey("cacheKey")//当使用缓存模式的时候，cacheKey是必须要设置的
                .cacheMode(CacheMode.NO_CACHE);
        stringPostRequest.params(skMapCallBack.getParams())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        // beanCallBack.onSuccess is called only after a non-empty body parses. An
                        // empty body is only logged; a network error or a parse error goes to
                        // beanCallBack.onError.
                        if (TextUtils.isEmpty(s)) {//返回的json长度为0 或者没有数据
                            Logs.e( "error : 网络请求数据为空!!!");
                        } else{
                            parseJson(s, clz,beanCallBack);  //数据正常，转成BEAN
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        e.printStackTrace();
                        Logs.e("error : 网络请求异常："+e.toString());
                        beanCallBack.onError(e);
                    }
                });
    }

    /**
     * Exceptions from Gson and from beanCallBack.onSuccess itself are both caught, logged and
     * handed to beanCallBack.onError.
     */
    private  static  <T> void parseJson(String json, final Class<T> clz, BeanCallBack beanCallBack){
        try {
            Gson gson = new Gson();
            T bean = gson.fromJson(json, clz);
            beanCallBack.onSuccess(bean);
        } catch (Exception e) {
            e.printStackTrace();
            Logs.e( "json解析错误： " + e + "\n格式异常的数据：" + json);
            beanCallBack.onError(e);
        }

    }


    /**
     * 获取网络图片（可缓存数据）
     * @param skBmpCallBack
     */
    public static void  getBmpByOkGo(String url, final SKBmpCallBack skBmpCallBack){
        if (!NetUtils.isConnected(SmartApplication.getApplication())){//无网络
            Bundle bundle = new Bundle();
            bundle.putString("DIALOG_MSG", "网络异常,请检查网络设置");
            bundle.putString("DIALOG_OK", "去设置");
            // Uses the static last created or resumed BaseActivity because there is no context
            // parameter; skBmpCallBack gets no call on this branch.
            BaseActivity.activity.startActivity(DialogActivity.class, bundle);
            BaseActivity.activity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        }else{//发送网络请求并返回
            // Tagged by its url; IF_NONE_CACHE_REQUEST serves a cached bitmap for the request when
            // one is present and otherwise fetches it.
            OkGo.get(url).tag(url)
                    .cacheMode(CacheMode.IF_NONE_CACHE_REQUEST)// 缓存模式，有缓存则使用缓存，否则网络获取
                    .execute(new BitmapCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap, Call call, Response response) {
                            skBmpCallBack.onSuccess(bitmap);
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            skBmpCallBack.onError(e);
                        }
                    });
        }
    }

    /**
     * 网络异常提示（从Application或Service等非Activity的context打开DialogActivity）
     */
    public static void showNetworkFail(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("DIALOG_MSG", "网络异常,请检查网络设置");
        bundle.putString("DIALOG_OK", "去设置");
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtras(bundle);
        // NEW_TASK is required when an activity is started from a non-activity context such as the
        // Application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 通用网络请求（可缓存数据），无网络时弹出dialog
     * @param branch   请求url分支
     * @param clz   json返回的json的数据类型
     * @param skMapCallBack 请求参数及缓存数据位置tag
     * @param skBeanCallBack  网络访问成功后回调Bean
     * @param <T>   泛型
     */
    public static <T> void postSkByOkGo(String branch, final Class<T> clz, final SKMapCallBack skMapCallBack, final SKBeanCallBack skBeanCallBack){
        final Application application = SmartApplication.getApplication();

        if (!NetUtils.isConnected(application)){//无网络
            // No request is sent and skBeanCallBack gets no call; the user only sees the dialog.
            showNetworkFail(application);
        }else{              //发送网络请求并返回
            OkGo.getInstance().cancelTag(skMapCallBack);   //取消请求
            // The branch is placed between the fixed base path and a trailing slash. The cache key
            // is the callback object's toString, so a cache entry is shared only by callbacks
            // whose toString values match.
            PostRequest stringPostRequest = OkGo.post("https://api.example/Index/"+branch+"/").tag(skMapCallBack)
                    .cacheKey(skMapCallBack.toString())//当使用缓存模式的时候，cacheKey是必须要设置的
                    .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST);//缓存模式，先使用缓存，然后网络获取
            stringPostRequest.params(skMapCallBack.getParams())
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {//返回200
                            if (TextUtils.isEmpty(s)) {//返回的json长度为0
                                // An empty body is reported as code 404 with a fixed message, the
                                // same code used for parse failures and for errors with no
                                // response.
                                skBeanCallBack.onFailCode(404,"get json is NULL");
                                Logs.e( "error : 网络请求数据为空!!!");
                            } else{
                                parseJsonSK(s, clz,skBeanCallBack);  //数据正常，转成BEAN
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            // A network error or bad status goes to onFailCode, with the HTTP
                            // status, or 404 when there was no response.
                            super.onError(call, response, e);
                            e.printStackTrace();
                            Logs.e("error : 网络请求异常："+e.toString());
                            skBeanCallBack.onFailCode(response == null ? 404 : response.code(), "网络请求异常");
                        }
                    });
        }
    }

    private  static  <T> void parseJsonSK(String json, final Class<T> clz, SKBeanCallBack skBeanCallBack){
        try {
            Gson gson = new Gson();
            // clz must be a BaseBean subtype. Otherwise the cast fails, and the exception is logged
            // and handed to onFailCode as 404, like a body that does not parse.
            BaseBean  bean = (BaseBean) gson.fromJson(json, clz);

            // A code of 0 means success, and any other code goes to onFailCode with the bean's
            // code and msg. Example: a body whose code is 5 gives onFailCode(5, msg). Code 9001
            // also triggers LoginManager.getUserBean with the application context.
            if (bean.getCode()==0){
                skBeanCallBack.onSuccess(bean);
            }else{
                skBeanCallBack.onFailCode(bean.getCode(),bean.getMsg());
                Logs.e("JSON 状态码异常，error: "+bean.getCode() +" ，msg："+bean.getMsg());
                if (9001 == bean.getCode()){
                    LoginManager.getUserBean(SmartApplication.getApplication());
                }
            }
        } catch (Exception e) {
            // Exceptions thrown by the callbacks themselves land here too, so a failing onSuccess
            // or onFailCode is followed by onFailCode(404).
            e.printStackTrace();
            Logs.e( "json解析错误： " + e + "\n格式异常的数据：" + json);
            skBeanCallBack.onFailCode(404, "json解析错误");
        }

    }


}
