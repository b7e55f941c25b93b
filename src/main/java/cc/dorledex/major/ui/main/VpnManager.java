/*
 * Receives the VPN SDK's callbacks and passes them on to the UI. Connection state changes, start
 * errors and proxy status changes become Handler messages sent to every registered handler. Upload
 * and download rates go to a single RateListener. Handlers are stored by string key, so
 * registering under a key that is already used replaces the earlier handler; MAIN_KEY and
 * NOTIFICATION_KEY are the keys declared here. Only the codes listed in each callback produce a
 * message; any other code is only logged.
 */
package cc.dorledex.major.ui.main;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cc.dorledex.major.common.util.Logger;

import com.wifiin.inesdk.INECallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VpnManager implements INECallback {

    /**
     * Message what values. MSG_ERROR and MSG_PROXY carry the SDK code in arg1 and its log text in
     * obj; MSG_CONNECTED and MSG_DISCONNECTED carry no data.
     */
    public static final int MSG_CONNECTED = 0x101;
    public static final int MSG_ERROR = 0x102;
    public static final int MSG_DISCONNECTED = 0x103;
    public static final int MSG_PROXY = 0x104;

    public static final String MAIN_KEY = "vpn_main";
    public static final String NOTIFICATION_KEY = "notification";

    private static final String TAG = VpnManager.class.getSimpleName();

    private static VpnManager instance = null;
    private Map<String,Handler> handlers = new HashMap<>();
    private RateListener rateListener;

    private VpnManager() {}

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check keeps two racing threads from creating two managers.
     */
    public static VpnManager getInstance() {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager();
                }
            }
        }
        return instance;
    }

    /**
     * The bind result is ignored.
     */
    @Override
    public void bindServiceBack(boolean isSuccess) {

    }

    @Override
    public void currentRate(String upRate, String downRate) {
        //通知上下速率
        if (rateListener != null) {
            rateListener.onRate(upRate,downRate);
        }
    }

    @Override
    public void currentTotalTrafficData(long b, long realb) {
        //累计流量
    }



    @Override
    public void vpnStatusChanged(int state, String log) {
        Logger.logError(TAG,state+"vpnStatusChanged  "+ log);
        // Only state 3022, sent as MSG_CONNECTED, and state 3024, sent as MSG_DISCONNECTED, reach
        // the handlers.
        if (state == 3022) {
            sendEmptyToHandlers(MSG_CONNECTED);
        }
        if (state == 3024) {
            sendEmptyToHandlers(MSG_DISCONNECTED);
        }
    }

    @Override
    public void vpnStartError(int errorCode, String log) {
        // Only the error codes in the list below are sent on. For example, 3004 arrives at each
        // handler as MSG_ERROR with arg1 3004 and the log text in obj.
        Logger.logError(TAG,errorCode+"vpnStartError  " + log);
        //特定的ID才通知
        if (errorCode == -1 || errorCode == 3004
                || errorCode == 3005 || errorCode == 3006
                || errorCode == 3007 || errorCode == 3009
                || errorCode == 3025 || errorCode == 3012
                || errorCode == 3041 || errorCode == 3044) {
            sendToHandlers(MSG_ERROR, errorCode, log);
        }
    }

    @Override
    public void proxyServerStatusChanged(int code, String log) {
        // Proxy codes in the list below go out as MSG_PROXY with the code in arg1. Any other code
        // is logged only.
        Logger.logError(TAG,code+" proxyServerStatusChanged " + log);
        if (code == 3030 || code == 3031
                || code == 3032
                || code == 3033
                || code == 3034 || code == 3035
                || code == 3036 || code == 3042
                || code == 3043) {
            sendToHandlers(MSG_PROXY, code, log);
        }
    }

    /**
     * Each handler gets its own Message from its own obtainMessage, because a Message is bound to
     * the handler that created it and can be queued only once. Entries with empty keys or null
     * handlers are skipped.
     */
    private void sendToHandlers(final int what, final int arg1,
                                final String obj) {
        Set<String> keys = handlers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!TextUtils.isEmpty(key) && handlers.get(key) != null) {
                Message msg = handlers.get(key).obtainMessage();
                msg.what = what;
                msg.arg1 = arg1;
                msg.obj = obj;
                handlers.get(key).sendMessage(msg);
            }
        }
    }

    /**
     * Same walk over the handlers as sendToHandlers, but sends a bare what code with no arguments.
     */
    private void sendEmptyToHandlers(final int what) {
        Set<String> keys = handlers.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!TextUtils.isEmpty(key) && handlers.get(key) != null) {
                handlers.get(key).sendEmptyMessage(what);
            }
        }
    }

    public void registerHandler(String key,Handler handler) {
        handlers.put(key,handler);
    }

    public void unregisterHandler(String key) {
        handlers.remove(key);
    }

    //===============注册上下流速监听==========================
    public void setRateListener(RateListener listener) {
        this.rateListener = listener;
    }

    public void clearRateListener() {
        this.rateListener = null;
    }

    /**
     * Receives the rate strings exactly as the SDK gave them to currentRate.
     */
    public interface RateListener {
        void onRate(String up, String down);
    }

}
