package com.lordelin.identifiar.Utils;

/**
 * 对话框提示工具类
 */
public class AlertDialogUtil {
}
