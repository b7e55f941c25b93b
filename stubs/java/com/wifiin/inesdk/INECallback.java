package com.wifiin.inesdk;

/**
 * Stand-in for the VPN SDK's callback interface (the SDK is not served by any registry): the
 * controller reports its service binding, rates, traffic and tunnel states through it. Written
 * from the app's one implementation, VpnManager.
 */
public interface INECallback {

    void bindServiceBack(boolean isSuccess);

    void currentRate(String upRate, String downRate);

    void currentTotalTrafficData(long b, long realb);

    /** 3022: connected, 3024: disconnected. */
    void vpnStatusChanged(int state, String log);

    void vpnStartError(int errorCode, String log);

    void proxyServerStatusChanged(int code, String log);
}
