package com.lordelin.identifiar.sevices;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;

import com.lordelin.identifiar.Utils.Logs;
import com.lordelin.identifiar.Utils.NetUtils;
import com.lordelin.identifiar.setting.DialogActivity;

/**
 * 监听网络变化，断网时弹出网络异常提示（HomeActivity启动/停止）
 */
public class NetWorkService extends Service {

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && !NetUtils.isConnected(context)) {
                Logs.d("NetWorkService", "网络已断开");
                Bundle bundle = new Bundle();
                bundle.putString("DIALOG_MSG", "网络异常,请检查网络设置");
                bundle.putString("DIALOG_OK", "去设置");
                Intent dialogIntent = new Intent(context, DialogActivity.class);
                dialogIntent.putExtras(bundle);
                // 从Service启动Activity需要FLAG_ACTIVITY_NEW_TASK
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialogIntent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }
}
