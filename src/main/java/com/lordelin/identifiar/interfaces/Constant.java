package com.lordelin.identifiar.interfaces;

import android.os.Environment;

/**
 * 常量
 */
public interface Constant {
    // 图片保存目录（设置界面计算并清理其大小）
    String CACHE_PATH = Environment.getExternalStorageDirectory().getPath() + "/identifiar/";
}
