/*
 * Started service that refreshes the VPN authority on a worker thread each time it is started,
 * unless a refresh is already running; it cannot be bound.
 */
package cc.dorledex.major.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.ThreadUtil;

/**
 * 刷新认证信息
 */

public class RefreshAuthorityInfoService extends Service {

    /**
     * Volatile so that the worker's reset is seen on the main thread at the next start command.
     */
    volatile boolean refreshing = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!refreshing) {
            // 在主线程上先置位，紧接着的第二个启动命令就不会再起一次刷新
            refreshing = true;
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    new ServerApi().updateVpnAuthority(getApplicationContext());
                    refreshing = false;
                }
            });
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
