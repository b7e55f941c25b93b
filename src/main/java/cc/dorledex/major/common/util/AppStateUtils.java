/*
 * Static helpers that read app and device state through Android system services. They report
 * whether this app's package owns the top task or a visible process, give the Wi-Fi IPv4 address
 * as dotted text, and read values from the application's manifest meta-data. The methods are
 * independent and share only the log tag. Both meta-data readers catch lookup failures and return
 * the caller's default instead of throwing.
 */
package cc.dorledex.major.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class AppStateUtils {
    private static String logTag="AppStateUtils";
    public static boolean isAppOnTop(Context context){
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task. The result is true only when the list is non-empty and that
        // task's top activity belongs to this package.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        return list.size() > 0 && packageName.equals(list.get(0).topActivity.getPackageName());
    }

    public static boolean isAppRunningForeground(Context context) {
        String packageName = context.getPackageName();
        boolean isTop = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            // The loop does not stop at the first match and never resets the flag. Any process
            // named after the package with VISIBLE or FOREGROUND importance makes the result true,
            // while a null process list leaves it false.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // The name of the process that this object is associated with.
                if (appProcess.processName.equals(packageName)) {
                    int importance = appProcess.importance;
                    if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                            || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isTop = true;
                    }
                }
            }
        }
        return isTop;
    }

    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return intToIp(wifiInfo.getIpAddress());
    }

    private static String intToIp(int ip) {
        return (ip & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + (ip >> 24 & 0xFF);
    }

    public static int getMetaDataInt(Context context, String key, int defaultValue){
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If metaData is null, calling get on it throws, and the generic catch below returns
            // the default.
            Object obj=info.metaData.get(key);
            // A String value is parsed, so "42" yields 42 while "abc" keeps the default. An
            // Integer is used as is. A missing key (null) or any other type falls to the last
            // branch and keeps the default.
            if(obj instanceof String){
                Logger.logError(logTag,key+"====obj instanceof String======>"+ obj);
                try{
                    defaultValue =Integer.valueOf((String)obj);
                }catch (NumberFormatException numberFormatException){
                    // not a number: keep the default value
                }
            }else if(obj instanceof Integer){
                Logger.logError(logTag,key+"====obj instanceof Integer======>"+obj);
                defaultValue =(Integer)obj;
            }else{
                Logger.logError(logTag,key+"====defaultValue======>"+defaultValue);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.logError(logTag,key+"====获取渠道号出错了======>"+e.toString());
        }catch(Exception exception){
            exception.printStackTrace();
        }
        return defaultValue;
    }

    public static String getMetaDataString(Context context, String key,String defaultValue){
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object obj=info.metaData.get(key);
            // Any non-null value becomes text through String.valueOf, so an Integer 5 yields "5"
            // and a Boolean true yields "true". Only a missing key keeps the default.
            if(obj!=null){
                defaultValue =String.valueOf(obj) ;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.logError(logTag,key+"====获取渠道号出错了======>"+e.toString());
        }catch(Exception exception){
            exception.printStackTrace();
        }
        return defaultValue;
    }
}
