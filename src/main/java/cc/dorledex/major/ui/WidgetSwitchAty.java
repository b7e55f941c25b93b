/*
 * Shows a switch that controls the notification of VpnNotifyService. The switch starts from the
 * "notification_use_switch" preference, which defaults to true. initViews binds to the service.
 * Once the connection callback sets bound and stores the binder, turning the switch on sends a
 * "startVpn" command through startService, and turning it off calls closeNotification on the
 * binder. Toggles made before the connection, or after a disconnect, are only logged. Each toggle
 * that is acted on is also tracked as a click event.
 */
package cc.dorledex.major.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AnalyticsUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.service.VpnNotifyService;

import java.util.HashMap;
import java.util.Map;

public class WidgetSwitchAty extends BaseActivity implements View.OnClickListener {

    private SwitchCompat notifySwitch;
    private boolean bound;
    private VpnNotifyService.VpnNotificationBinder vpnBinder;
    ServiceConnection serviceConnection = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_widget_switch);
        initViews();
        // syncSwitchState runs after the listener is attached, so setChecked can fire it. This
        // sends no command, because connection callbacks arrive later on the main thread and bound
        // is still false at this point.
        syncSwitchState();
    }

    private void syncSwitchState() {
        // An unset preference counts as on. This activity never writes the preference, so the
        // switch position is not saved back.
        boolean serviceSwitch = Utils.getBooleanPreference(this, "notification_use_switch", true);
        if(serviceSwitch) {
            notifySwitch.setChecked(true);
        } else {
            notifySwitch.setChecked(false);
        }
    }

    private void initViews() {
        notifySwitch = findViewById(R.id.id_notify_switch);
        // Below Lollipop the switch's background is made transparent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notifySwitch.setBackgroundColor(Color.TRANSPARENT);
        }
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logger.logError(logTag,"isbounded:"+bound);
                if(bound) {
                    if (isChecked) {
                        Logger.logError(logTag, "开启了");
                        Intent intent = new Intent(WidgetSwitchAty.this, VpnNotifyService.class);
                        // Turning the switch on goes through startService with a "cmd" extra, not
                        // through the binder. Only turning it off uses the binder.
                        intent.putExtra("cmd", "startVpn");
                        startService(intent);
                        trackClick("widget_switch", "on");
                    } else {
                        Logger.logError(logTag, "关闭了");
                        try {
                            // closeNotification is declared to throw RemoteException. The
                            // exception is only printed, and the switch stays off either way.
                            vpnBinder.closeNotification();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        trackClick("widget_switch", "off");
                    }
                }
            }
        });
        TextView titleView = findViewById(R.id.actionbar_title);
        titleView.setText(getString(R.string.line_notify_vpn_control_tile));
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Logger.logError(logTag, "----onServiceConnected----");
                bound = true;
                // The cast requires the service to return a VpnNotificationBinder from onBind, or
                // a ClassCastException follows.
                vpnBinder = (VpnNotifyService.VpnNotificationBinder) iBinder;

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // vpnBinder is kept after a disconnect, but it is not used while bound is false.
                bound =false;
                Logger.logError(logTag, "----onServiceDisconnected----");
            }
        };
        Intent intent = new Intent(this, VpnNotifyService.class);
        // The component is already set by the class, so the action is an extra match attribute and
        // does not choose the service.
        intent.setAction("cc.speedin.international.global.vpn.notification.service");
        // BIND_AUTO_CREATE creates the service if it is not running. A false result is only
        // logged, which leaves the switch inert.
        boolean bindResult = bindService(intent,serviceConnection, Context.BIND_AUTO_CREATE);
        Logger.logError(logTag,"bind Result:"+bindResult);
    }

    /**
     * Sends a "CustomizedClick" analytics event whose properties hold the click position and the
     * content.
     */
    public void trackClick(@NonNull String clickPosition, @NonNull String clickContent) {
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("click_position", clickPosition);
        eventProperties.put("click_content", clickContent);
        AnalyticsUtil.trackEvent(this, "CustomizedClick", eventProperties);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while bound, so after onServiceDisconnected has cleared the flag the unbind
        // is skipped.
        if(bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }
}
