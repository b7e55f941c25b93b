/*
 * Foreground service that owns a custom notification with a VPN switch, the selected line's name
 * and a change-line button, and drives the VPN SDK controller from it. Notification clicks come
 * back as broadcasts to actionReceiver and are dispatched by handleCommand. Connection status from
 * VpnManager and best-line results arrive as messages on handler, which redraws the switch or
 * connects. onCreate builds the views and registers handler; showForegroundNotification, reached
 * through a start command or the binder, registers the receiver, sets the notification_use_switch
 * preference and goes foreground, and closeNotification reverses this. The redraw methods do
 * nothing while that preference is false.
 */
package cc.dorledex.major.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.Permissions;
import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.AnalyticsUtil;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.entity.VpnLineName;
import cc.dorledex.major.iniResolve.IneRule;
import cc.dorledex.major.iniResolve.IniUtil;
import cc.dorledex.major.iniResolve.Leaf;
import cc.dorledex.major.ui.main.MainActivity;
import cc.dorledex.major.ui.main.VpnManager;
import cc.dorledex.major.ui.vpnline.SelectServiceActivity;
import cc.dorledex.major.ui.vpnline.VpnLineManager;

import com.wifiin.inesdk.INEControler;
import com.wifiin.inesdk.sdkEntity.ConnectParam;

import java.util.HashMap;
import java.util.Map;

import speedin.notification.IVpnNotification;

/**
 * 控制页面内容的显示和vpn的控制
 *
 */
public class VpnNotifyService extends Service {
    private static final String TAG = VpnNotifyService.class.getSimpleName();

    private static final String ACTION_NOTIFICATION_VPN = "cc.speedin.international.global.notification.vpn";
    public static final String CMD_START_VPN = "start_vpn";
    public static final String ACTION_SELECT_LINE = "cc.speedin.international.global.select_line";
    public static final String ACTION_CHANGE_SERVICE_LANGUAGE = "cc.speedin.international.global.change_service_language";
    private static final String ACTION_CHANGE_LINE = "cc.speedin.international.global.change_line";
    public static final String ACTION_WIDGET_TO_MAIN="cc.speedin.international.global.widget_to_main";
    private INEControler ineController;         //sdk的controller
    private VpnManager statusNotifier;          // sdk连接状态的监听器

    /**
     * One id is used for every notify and startForeground call, so they all replace the same
     * notification.
     */
    private int NOTIFICATION_ID = 1;

    private VpnNotificationBinder binder;
    /**
     * Built around remoteViews; later edits to those views reach the screen only when
     * builder.build() is passed to notify or startForeground again.
     */
    private static NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private Notification notification;
    private int pendingCount = 0;

    private enum State {
        Open, Close
    }

    /**
     * Uses the looper of the thread constructing the service, so VpnManager callbacks and the
     * line-test result are handled there rather than on the threads that send them.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case VpnManager.MSG_CONNECTED: //vpn 连接成功
                    updateSwitchState(State.Open);
                    break;
                case VpnManager.MSG_ERROR:
                case VpnManager.MSG_DISCONNECTED:
                case VpnManager.MSG_PROXY:
                    // When arg1 is 3043, the switch is left as drawn; any other value turns it
                    // off.
                    if (msg.arg1 != 3043) updateSwitchState(State.Close);
                    break;
                // Sent by doConnect when no valid authority could be obtained.
                case 4098: //apiKey无效
                    updateSwitchState(State.Close);
                    break;
                // Posted by selectLineAndConnect with arg1 = status and obj = line. Only status 1
                // with a line connects; status 0 also shows a bad-network toast, and other
                // statuses just turn the switch off.
                case 4097:
                    if (msg.arg1 != 1 || msg.obj == null) {
                        updateSwitchState(State.Close);
                        switch (msg.arg1) {
                            case 0:
                                ToastUtil.show(VpnNotifyService.this, R.string.common_bad_net);
                                return true;
                            default:
                        }
                    } else {
                        VpnLine vpnLine = (VpnLine) msg.obj;
                        // Saved first, so the next start reuses this line instead of testing
                        // again.
                        Utils.saveSelectedLine(VpnNotifyService.this, vpnLine);
                        connectToLine(vpnLine);
                    }
                    break;
            }
            return true;
        }
    });
    /**
     * 动作接收器
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logError(TAG, "onreceive" + intent.toURI());
            handleCommand(context, intent);
        }
    };

    private void handleCommand(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logError(TAG, "handleCommandIntent: action = " + action);

        // A switch click toggles by SDK state: state 2, which showForegroundNotification draws as
        // on, disconnects; state 4 starts a connection; any other state ignores the click.
        if (ACTION_NOTIFICATION_VPN.equals(action)) {
            Logger.logError(TAG, "控制Vpn");
            // 检查当前vpn状态
            if (ineController.getINEState() == 2) {
                reportClick("vpn_switch","off");
                ineController.disconnect(context);
                // The switch is redrawn at once rather than waiting for the disconnect message.
                updateSwitchState(State.Close);
            } else if (ineController.getINEState() == 4) {
                updateSwitchState(State.Open);
                startVpn();
            }
        } else if (ACTION_SELECT_LINE.equalsIgnoreCase(action)) {
            updateNotificationLine();
        } else if (ACTION_CHANGE_SERVICE_LANGUAGE.equalsIgnoreCase(action)) {
            Utils.applyLanguage(VpnNotifyService.this);
            // This check defaults to true where the other reads default to false, but
            // updateNotificationLine reads the preference again with false.
            if (Utils.getBooleanPreference(VpnNotifyService.this, "notification_use_switch", true) && notificationManager != null && notification != null && builder != null && remoteViews != null) {
                remoteViews.setTextViewText(R.id.id_switch_line, getString(R.string.line_notify_switch));
                updateNotificationLine();
            }
        } else if (ACTION_CHANGE_LINE.equalsIgnoreCase(action)) {
            reportClick("change_line","");
            // Collapses the notification shade so the opened activity is visible.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            Intent selectServiceIntent = new Intent(this, SelectServiceActivity.class);
            selectServiceIntent.putExtra("position", "notify");
            // NEW_TASK is required to start an activity from a service context.
            selectServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(selectServiceIntent);
        } else if(ACTION_WIDGET_TO_MAIN.equalsIgnoreCase(action)){
            reportClick("other","");
            Intent intentMain = new Intent(this, MainActivity.class);
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentMain);
        }
    }

    /**
     * Users who are not VIP are sent to MainActivity with cmd start_vpn, and nothing is connected
     * here; VIP users connect to the saved line, or to a tested one when none is saved.
     */
    private void startVpn() {
        reportClick("vpn_switch","on");
        //判断vip
        if (!UserSession.getInstance().isVip(this)) {
            // 关闭通知栏
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction("cc.speedin.international.global.main.start_vpn");
            intent.putExtra("cmd", CMD_START_VPN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        connectIfNetworkAvailable(Utils.getSelectedLine(this));
    }

    /**
     * 判断手机是否联网，如果联网选择一个的线路并连接，否则toast提示
     *
     * @param line 上一次选择的线路，可为空
     */
    private void connectIfNetworkAvailable(VpnLine line) {
        // A non-empty local IP is taken as proof of a network connection.
        if (!TextUtils.isEmpty(DeviceUtil.getLocalIp())) {
            selectLineAndConnect(line);
        } else {
            updateSwitchState(State.Close);
            ToastUtil.showToastLong(this, getString(R.string.internet_error));
        }
    }

    private void selectLineAndConnect(VpnLine line) {
        if (line != null) {
            connectToLine(line);
        } else {
            // The callback result is posted as message 4097 so that it is handled on handler's
            // thread, which then calls connectToLine.
            VpnLineManager.getInstance().selectBestLines(this, new VpnLineManager.LineTestCallback() {
                @Override
                public void onResult(int status, VpnLine selectedLine) {
                    Message msg = handler.obtainMessage();
                    msg.what = 4097;
                    msg.arg1 = status;
                    msg.obj = selectedLine;
                    handler.sendMessage(msg);
                }
            });
        }
    }

    private void connectToLine(final VpnLine line) {
        // The host is recorded in the application field and in the select_url preference before
        // the connection is attempted.
        InVpnApplication.currentLineHost = line.getHost();
        Utils.setStringPreference(this, "select_url", line.getHost());
        Logger.logError(TAG, line.getHost());
        // doConnect may call ServerApi and the SDK, so it runs on a worker thread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                doConnect(line, VpnNotifyService.this);
            }
        });
    }

    private void doConnect(VpnLine line, Context context) {
        String rule = Utils.getVpnRule(context, ineController);
        ConnectParam connectParam;
        // Mode 1 uses the stored VPN authority, refreshing it once through updateVpnAuthority and
        // then reading it again; other modes use the free authority and request a new one
        // directly.
        if (line.getMode() == 1) {
            connectParam = AccountUtil.getVpnAuthority(context);
            if (!AccountUtil.isAuthorityValid(connectParam)) {
                ServerApi api = new ServerApi();
                api.updateVpnAuthority(context);
                connectParam = AccountUtil.getVpnAuthority(context);
            }
        } else {
            connectParam = AccountUtil.getFreeVpnAuthority(context);
            if (!AccountUtil.isAuthorityValid(connectParam)) {
                ServerApi api = new ServerApi();
                connectParam = api.requestFreeAuthority(context);
            }
        }

        // If the authority is still invalid after the refresh, message 4098 turns the switch off
        // and no connection is made.
        if (!AccountUtil.isAuthorityValid(connectParam)) {
            handler.sendEmptyMessage(4098);
            return;
        }
        // Host and port always come from the line, replacing any values the authority carried.
        connectParam.setIp(line.getHost());
        connectParam.setPort(line.getPort());
        connectParam.setFlowLimit(999999999L);
        connectParam.setFlowCurrent(0L);

        connectParam.setDnsOverTcp(true);
        // 设置是否支持UDP转TCP
        connectParam.setUdpOverTcp(true);

        // Parse yields null for empty rule text, which falls through to the default DNS below.
        IneRule ineRule = IniUtil.parse(rule);

        String dns = null;

        if (ineRule != null) {
            Leaf leaf = ineRule.getLeaf(IneRule.SECTION_GENERAL);
            if (leaf != null) {
                dns = leaf.getDnsServer();
            }
        }

        // With '[General]' holding 'dns-server = a, b', dns becomes 'a' and the type is normaldns;
        // without a usable entry, the fixed server is used with systemdns.
        if (dns == null) {

            connectParam.setDns("8.8.8.8");
            connectParam.setDnsType("systemdns");
        } else {
            Logger.logError(TAG, "规则文件中的dns:" + dns);

            connectParam.setDns(dns);
            connectParam.setDnsType("normaldns");
        }

        // 线路模式：WS线路为2，其余为1
        ineController.connect(context, connectParam, "WS".equalsIgnoreCase(line.getProvider()) ? 2 : 1, getString(R.string.main_title), R.drawable.logo, MainActivity.class.getName(), getString(R.string.ine_notify_content), getString(R.string.ine_notify_title), statusNotifier);
    }

    /**
     * 服务创建的时候调用，创建通知栏
     *
     * @param context
     * @return
     */
    private Notification buildNotification(Context context) {
        builder = new NotificationCompat.Builder(this);
        // 加载自定义的通知栏视图
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification_vpn);

        // All three PendingIntents use request code 0 but different actions, so they stay
        // distinct.
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_NOTIFICATION_VPN), 0);
        // Starts drawn as off; showForegroundNotification draws the real state when the
        // notification is shown.
        remoteViews.setImageViewResource(R.id.id_notify_vpn_switch, R.drawable.switch_vpn_off);
        remoteViews.setOnClickPendingIntent(R.id.id_notify_vpn_switch, openPendingIntent);

        remoteViews.setTextViewText(R.id.id_switch_line, getString(R.string.line_notify_switch));
        PendingIntent pendingIntentLine = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_CHANGE_LINE), 0);
        remoteViews.setOnClickPendingIntent(R.id.id_switch_line, pendingIntentLine);

        //启动launcherActivity
        Intent intentWidget = new Intent(ACTION_WIDGET_TO_MAIN);
        PendingIntent pendingIntentMain = PendingIntent.getBroadcast(this, 0, intentWidget, 0);

        //注册监听器
        statusNotifier = VpnManager.getInstance();
        // Registered here for the service's lifetime and removed in onDestroy, so status messages
        // arrive even while the notification is hidden.
        statusNotifier.registerHandler(VpnManager.NOTIFICATION_KEY, handler);

        // A notification that is already built is kept, and only its content view is replaced.
        if (notification == null) {
            builder = new NotificationCompat.Builder(context).setContent(remoteViews) // 自定义通知视图
                    .setSmallIcon(R.drawable.notification_logo).setContentIntent(pendingIntentMain);
            notification = builder.build();
        } else {
            notification.contentView = remoteViews;
        }

        return notification;
    }

    private void registerActionReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        // Each action here is dispatched in handleCommand; an action added there must be added
        // here too.
        intentFilter.addAction(ACTION_NOTIFICATION_VPN);
        intentFilter.addAction(ACTION_SELECT_LINE);
        intentFilter.addAction(ACTION_CHANGE_SERVICE_LANGUAGE);
        intentFilter.addAction(ACTION_CHANGE_LINE);
        intentFilter.addAction(ACTION_WIDGET_TO_MAIN);
        // Only this app reaches the receiver: its own broadcasts and the notification's
        // PendingIntents, which are sent as this app. From API 33 it is not exported; older
        // releases take only senders that hold the app's own signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(actionReceiver, intentFilter, Permissions.VPN_CONTROL, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化
        binder = new VpnNotificationBinder();
        // Language is applied before buildNotification so that its strings come from the chosen
        // locale.
        Utils.applyLanguage(this);
        Utils.getStringPreference(getApplicationContext(), "language", "auto");
        ineController = InVpnApplication.getInstance().getVpnController();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The returned notification is not used; the fields it fills are what the other methods
        // read.
        buildNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start command carrying cmd startVpn shows the notification; other start commands
        // do nothing here.
        if (intent != null && "startVpn".equals(intent.getStringExtra("cmd"))) {
            showForegroundNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate and the shown notification registered; the receiver is
        // registered only while the notification is shown.
        statusNotifier.unregisterHandler(VpnManager.NOTIFICATION_KEY);
        try {
            // Unregistering a receiver that is not registered throws, and that is swallowed when
            // the notification was never shown.
            unregisterReceiver(actionReceiver);
        } catch (Exception t) {
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bound through IVpnNotification show or close the notification with this binder.
        return binder;
    }

    private void updateSwitchState(State state) {
        // Ignored while the notification is closed, so status messages cannot bring it back.
        if (!Utils.getBooleanPreference(this, "notification_use_switch", false)) {
            return;
        }
        int resId;
        if (State.Open == state) {
            resId = R.drawable.switch_vpn_on;
        } else if (State.Close == state) {
            resId = R.drawable.switch_vpn_off;
        } else {
            return;
        }
        if (remoteViews != null && notificationManager != null) {
            //关闭显示页面
            remoteViews.setTextViewText(R.id.id_tv_notify_upload, "");
            remoteViews.setTextViewText(R.id.id_tv_notify_down, "");
            remoteViews.setImageViewResource(R.id.id_notify_vpn_switch, resId);

            try {
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            } catch (Exception t) {
            }
            // Passing the rebuilt notification to startForeground as well keeps the service in the
            // foreground with the current views.
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    private void showForegroundNotification() {
        registerActionReceiver(this);
        // Set before any drawing, since updateSwitchState and updateNotificationLine return early
        // while it is false.
        Utils.setBooleanPreference(this, "notification_use_switch", true);
        //显示通知栏的时候检查当前是否连接状态做更新
        if (ineController.getINEState() == 2) {
            remoteViews.setImageViewResource(R.id.id_notify_vpn_switch, R.drawable.switch_vpn_on);
        } else {
            //默认断开连接状态
            remoteViews.setImageViewResource(R.id.id_notify_vpn_switch, R.drawable.switch_vpn_off);
        }
        try {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception t) {
        }
        startForeground(NOTIFICATION_ID, builder.build());
        updateNotificationLine();
    }

    private void updateNotificationLine() {
        if (!Utils.getBooleanPreference(this, "notification_use_switch", false)) {
            return;
        }
        // Picks the name whose language equals the current language code, with the last match
        // winning. For example, names en 'Alpha' and zh 'Beta' with code en give 'Alpha', shown as
        // 'VIP Alpha' for a mode 1 line. No match, or no saved line, shows the please-choose text.
        VpnLine currentLine = Utils.getSelectedLine(this);
        String selectName = "";
        if (currentLine == null) {
            selectName = "";
        } else {
            for (VpnLineName vpnLineName : currentLine.getLineName()) {
                String languageTag = Utils.getLanguageCode(this);
                selectName = languageTag.equals(vpnLineName.getLanguage()) ? vpnLineName.getName() : selectName;
            }
        }

        if (!TextUtils.isEmpty(selectName)) {
            if (currentLine != null && currentLine.getMode() == 1)
                selectName = "VIP ".concat(selectName);
            remoteViews.setTextViewText(R.id.id_notify_line_name, selectName);
        } else {
            remoteViews.setTextViewText(R.id.id_notify_line_name, getString(R.string.please_choose));
        }

        // Unlike updateSwitchState, this only notifies and does not call startForeground.
        if (notificationManager != null) {
            try {
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            } catch (Exception t) {
            }
        }
    }


    public void reportClick(@NonNull String position, @NonNull String content) {
        Map<String, Object> clickMap = new HashMap<>();
        clickMap.put("click_position", position);
        clickMap.put("click_content", content);
        // is_start_app is true when MainActivity is not on the activity stack.
        clickMap.put("is_start_app", !InVpnApplication.getInstance().isMainActivityOnStack());
        AnalyticsUtil.trackEvent(this, "CustomizedClick", clickMap);
    }


    /**
     * Calls from another process run on a binder thread rather than on handler's thread.
     */
    public class VpnNotificationBinder extends IVpnNotification.Stub {

        @Override
        public void showNotification() throws RemoteException { //显示前台vpn服务
            showForegroundNotification();
        }

        @Override
        public void closeNotification() throws RemoteException {  //关闭前台vpn服务
            Logger.logError(TAG, "关闭notify");
            // Removes the notification, unregisters the receiver and clears the preference, so
            // later status messages leave it hidden.
            stopForeground(true);
            try {
                unregisterReceiver(actionReceiver);
            } catch (Exception t) {
            }
            Utils.setBooleanPreference(VpnNotifyService.this, "notification_use_switch", false);
        }

        @Override
        public void updateStatus(int status, long speedTotal, boolean isGlobal, float speedUpLoad, double speedDown, String version) throws RemoteException {

        }
    }
}
