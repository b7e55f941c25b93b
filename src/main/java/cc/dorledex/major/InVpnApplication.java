/*
 * Application class that stores the singleton, the startup locale and the database path, installs
 * the push-click handler and tracks live activities through lifecycle callbacks. The tracked list
 * lets other code ask whether MainActivity is on the stack and close the order and payment screens
 * after a purchase. The VPN controller is created on first request and reused. The public static
 * fields are shared state that other screens read and write.
 */
package cc.dorledex.major;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.DeepLinkRouter;
import cc.dorledex.major.ui.PayAty;
import cc.dorledex.major.ui.main.MainActivity;
import cc.dorledex.major.ui.shop.FillOrderAty;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.wifiin.inesdk.INEControler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InVpnApplication extends Application {

    /**
     * VPN 隧道已建立过（连接成功时置为 true）
     */
    public static boolean vpnConnected = false;

    /**
     * 当前连接线路的主机
     */
    public static String currentLineHost = "";

    /**
     * 启动时的系统语言，Locale.toString 形式（如 zh_CN、zh_HK_#Hant）
     */
    public static String currentLocale = "";

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static InVpnApplication instance;

    private INEControler vpnController;

    /**
     * Holds every activity from creation to destruction, in creation order.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static InVpnApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Read once at startup, so a language change while the app runs does not update it.
        currentLocale = Locale.getDefault().toString();
        // Replaces the shared format with the path filled in with this app's data directory;
        // OrderActionUtil passes Constants.dbPathFormat to DbUtils, so this must run before any
        // database access.
        Constants.dbPathFormat = String.format(Constants.dbPathFormat, getApplicationInfo().dataDir);
        // 点击推送通知：按消息里的地址跳转
        PushAgent.getInstance(this).setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                // Umeng calls this for custom-action notifications, and DeepLinkRouter decides
                // from the message where to go.
                DeepLinkRouter.handleUmengMessage(context, msg);
            }
        });
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    public INEControler getVpnController() {
        if (vpnController == null) {
            // Created on first use and reused afterwards.
            vpnController = INEControler.getInstance(this);
        }
        return vpnController;
    }

    public boolean isMainActivityOnStack() {
        for (Activity activity : activities) {
            if (activity instanceof MainActivity) {
                return true;
            }
        }
        return false;
    }

    /**
     * 关闭支付流程中留下的下单和支付界面
     */
    public void finishPurchaseActivities() {
        // Loops over a copy, so changes to the tracked list while finishing cannot disturb the
        // iteration; finish only requests closing, and the entries leave the list in
        // onActivityDestroyed.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity instanceof PayAty || activity instanceof FillOrderAty) {
                activity.finish();
            }
        }
    }
}
