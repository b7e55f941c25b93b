/*
 * Lists launchable installed apps other than this one, as package name and label, for the
 * smart-mode app picker.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cc.dorledex.major.entity.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描本机已安装的应用（可从桌面启动的应用，不含本应用），供智能模式选择加速应用
 */
public class AppScanner {

    public static List<AppInfo> getInstalledApps(Context context) {
        List<AppInfo> apps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // Flag 0 asks for the plain list; each package is then filtered by whether it has a launch
        // intent.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // 没有启动入口的应用（系统服务等）和本应用不列出
            if (info.packageName.equals(context.getPackageName())
                    || pm.getLaunchIntentForPackage(info.packageName) == null) {
                continue;
            }
            AppInfo app = new AppInfo();
            app.setPackageName(info.packageName);
            // The label is the one the launcher shows, converted to String.
            app.setAppName(String.valueOf(pm.getApplicationLabel(info)));
            apps.add(app);
        }
        return apps;
    }
}
