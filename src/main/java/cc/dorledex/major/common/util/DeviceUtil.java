/*
 * Static helpers that read display metrics, app version, status-bar height, network state and
 * local address, Wi-Fi MAC, carrier codes and build fields. getNetworkType and getLocalIp take no
 * context and use the InVpnApplication singleton, so they work only after the application's
 * onCreate has run. Missing data comes back as an empty string or 0 rather than null, except in
 * getOperator and the Build getters, which return values as given.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cc.dorledex.major.InVpnApplication;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * 设备信息
 */
public class DeviceUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 =
        // 28.0, so 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 应用版本名
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the system dimen is missing, and the next line maps that to
        // height 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height in pixels from the resources' display metrics, in the current
        // orientation.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * 当前网络类型（WIFI、MOBILE…），没有网络时为空
     */
    public static String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) InVpnApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network and having one that is not yet connected both give "".
        if (info == null || !info.isConnected()) {
            return "";
        }
        return info.getTypeName();
    }

    /**
     * 本机的IPv4地址（非回环），没有网络时为空
     */
    public static String getLocalIp() {
        ConnectivityManager manager = (ConnectivityManager) InVpnApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the link properties of the active network; a null result leaves only the ""
        // fallback.
        LinkProperties link = manager.getLinkProperties(manager.getActiveNetwork());
        if (link != null) {
            for (LinkAddress linkAddress : link.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                // The first non-loopback IPv4 address wins, so an IPv6-only link gives "".
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return "";
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wifiManager.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * 运营商名称
     */
    public static String getOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * 移动国家码：运营商编号的前三位
     */
    public static String getMcc(Context context) {
        String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        // The operator code is the MCC followed by the MNC, so "310260" gives "310"; a code of
        // three characters or fewer gives "".
        return operator != null && operator.length() > 3 ? operator.substring(0, 3) : "";
    }

    /**
     * 移动网络码：运营商编号三位之后
     */
    public static String getMnc(Context context) {
        String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        // Same split as getMcc: "310260" gives "260", and a code of exactly three characters gives
        // "" here too.
        return operator != null && operator.length() > 3 ? operator.substring(3) : "";
    }

    public static String getOsVersion(Context context) {
        // The context parameter is not used.
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
