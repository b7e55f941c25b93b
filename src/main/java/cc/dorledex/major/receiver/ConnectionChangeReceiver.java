/*
 * On each broadcast it receives, checks network availability and calls the registered listener's
 * onDisconnected only when no network is available; without a listener, every broadcast is
 * ignored.
 */
package cc.dorledex.major.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.dorledex.major.common.util.NetUtil;

/**
 * 网络断开时通知监听器
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    public interface ConnectionListener {
        void onDisconnected();
    }
    
    private ConnectionListener listener;

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NetUtil.isNetworkAvailable(context) && listener != null) {
            listener.onDisconnected();
        }
    }
}
