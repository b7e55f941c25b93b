/*
 * Stand-in for the WeChat open SDK's pay API and the WeChat app behind it (neither can run here).
 * The app counts as installed. A pay request for the registered app id is answered "cancelled"
 * (ERR_USER_CANCEL) unless a test's own call to setNextResult set another code for the next
 * request; a request for another app id fails (ERR_COMM).
 */
package com.tencent.wxpay;

public class WeChatPayStandIn {

    public static final int ERR_OK = 0;
    public static final int ERR_COMM = -1;
    public static final int ERR_USER_CANCEL = -2;

    private static String registeredAppId;
    private static Integer nextResult;

    /** For tests only: the answer to the next pay request. */
    public static synchronized void setNextResult(int errCode) {
        nextResult = errCode;
    }

    public static synchronized boolean registerApp(String appId) {
        registeredAppId = appId;
        return true;
    }

    public static boolean isWXAppInstalled() {
        return true;
    }

    public static synchronized int pay(String appId, String partnerId, String prepayId, String packageValue,
                                       String nonceStr, String timeStamp, String sign) {
        if (registeredAppId == null || !registeredAppId.equals(appId)) {
            return ERR_COMM;
        }
        int result = nextResult == null ? ERR_USER_CANCEL : nextResult;
        nextResult = null;
        return result;
    }
}
