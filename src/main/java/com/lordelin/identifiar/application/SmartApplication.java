/*
 * Keeps the Application instance and the app name in static fields set in onCreate, so static
 * helpers can reach a Context. Both are null until onCreate runs.
 */
package com.lordelin.identifiar.application;

import android.app.Application;

import com.lordelin.identifiar.R;

/**
 * 应用入口：保存全局Application，供工具类取Context
 */
public class SmartApplication extends Application {

    public static String APP_NAME;              // 应用名称
    private static SmartApplication application;

    public static SmartApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        APP_NAME = getString(R.string.app_name);
    }
}
