/*
 * Background service that listens for connectivity broadcasts while it runs. Each time a broadcast
 * arrives and there is no connection, it asks OkGoUtils to show the network-failure prompt. The
 * receiver is registered in onCreate and removed in onDestroy, so listening lasts exactly as long
 * as the service.
 */
package com.lordelin.identifiar.sevices;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.lordelin.identifiar.Utils.Logs;
import com.lordelin.identifiar.Utils.NetUtils;
import com.lordelin.identifiar.Utils.OkGoUtils;

/**
 * 监听网络变化，断网时弹出网络异常提示（HomeActivity启动/停止）
 */
public class NetWorkService extends Service {

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts also arrive when a connection comes back; only the disconnected state
            // shows the prompt.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && !NetUtils.isConnected(context)) {
                Logs.d("NetWorkService", "网络已断开");
                OkGoUtils.showNetworkFail(NetWorkService.this);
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
        // Binding is not offered; the service is used only by starting and stopping it.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the service's context holds the receiver until
        // this runs.
        unregisterReceiver(mReceiver);
    }
}
