package com.wifiin.inesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wifiin.inesdk.sdkEntity.ConnectParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VPN SDK's controller (the SDK is not served by any registry, and no tunnel can
 * be built on the JVM). It acts as the device does, and reports on the main Looper through the
 * INECallback given to connect:
 * - connect: state 1 (connecting), then state 2 (connected) and vpnStatusChanged(3022). Without
 *   authority (authKey and token) or line (ip and port) it goes back to state 4 and reports
 *   vpnStartError(-1).
 * - disconnect, while connecting or connected: state 3 (disconnecting), then state 4 (idle) and
 *   vpnStatusChanged(3024). A connect still pending is dropped.
 * One device per application, so each Robolectric test starts idle. A test can make the following
 * connects fail with an SDK error code through setStartError.
 */
public class INEControler {

    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;
    public static final int STATE_IDLE = 4;

    public static final int STATUS_CONNECTED = 3022;
    public static final int STATUS_DISCONNECTED = 3024;

    private static INEControler instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int startError;
    private volatile int state = STATE_IDLE;
    private volatile List<String> appFilter = new ArrayList<>();
    private volatile ConnectParam connectParam;
    private volatile INECallback callback;
    // every connect and disconnect takes the next number; a step of an older one is dropped
    private int session;

    private INEControler(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized INEControler getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new INEControler(app);
        }
        return instance;
    }

    /** The packages whose traffic goes through the tunnel (the per-app filter); empty: all apps. */
    public void setAppFilter(List<String> packageNames) {
        appFilter = new ArrayList<>(packageNames);
    }

    public List<String> getAppFilter() {
        return appFilter;
    }

    /** The parameters of the last connect. */
    public ConnectParam getConnectParam() {
        return connectParam;
    }

    /** Makes every following connect fail with this error code; 0 lets them succeed again. */
    public void setStartError(int errorCode) {
        startError = errorCode;
    }

    public void initINEServer() {
        bindService(null);
    }

    public void bindService(Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                INECallback cb = callback;
                if (cb != null) {
                    cb.bindServiceBack(true);
                }
            }
        });
    }

    public int getINEState() {
        return state;
    }

    public void connect(Context context, final ConnectParam param, int mode, String title, int iconRes,
                        String activityClassName, String notifyContent, String notifyTitle,
                        final INECallback callback) {
        this.callback = callback;
        this.connectParam = param;
        final int current;
        synchronized (this) {
            current = ++session;
            state = STATE_CONNECTING;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int error = startError;
                if (param == null || TextUtils.isEmpty(param.getAuthKey()) || TextUtils.isEmpty(param.getToken())
                        || TextUtils.isEmpty(param.getIp()) || param.getPort() <= 0) {
                    error = -1;
                }
                synchronized (INEControler.this) {
                    if (current != session) {
                        return;
                    }
                    state = error == 0 ? STATE_CONNECTED : STATE_IDLE;
                }
                if (callback == null) {
                    return;
                }
                if (error == 0) {
                    callback.vpnStatusChanged(STATUS_CONNECTED, "connected to " + param.getIp() + ":" + param.getPort());
                } else {
                    callback.vpnStartError(error, "vpn start failed");
                }
            }
        });
    }

    public void disconnect(Context context) {
        final int current;
        synchronized (this) {
            if (state != STATE_CONNECTING && state != STATE_CONNECTED) {
                return;
            }
            current = ++session;
            state = STATE_DISCONNECTING;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (INEControler.this) {
                    if (current != session) {
                        return;
                    }
                    state = STATE_IDLE;
                }
                INECallback cb = callback;
                if (cb != null) {
                    cb.vpnStatusChanged(STATUS_DISCONNECTED, "disconnected");
                }
            }
        });
    }
}
