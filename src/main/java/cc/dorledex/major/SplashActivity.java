/*
 * Shows the splash layout in the saved language, records an install event with the Sensors Data
 * SDK, and after 300 ms replaces itself with MainActivity. While it waits, onCreate starts the
 * startup requests: the line list, client config, module control, speed URLs, free authority,
 * orders and share data.
 */
package cc.dorledex.major;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.OrderActionUtil;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.ui.main.MainActivity;
import cc.dorledex.major.ui.vpnline.VpnLineManager;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;

/**
 * 启动界面
 */
public class SplashActivity extends BaseActivity {

	/**
	 * Message 0 opens MainActivity and finishes this screen, but only if the activity is not
	 * already finishing, so leaving during the delay does not start it; other message codes are
	 * logged and ignored.
	 */
	private  Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Logger.logDebug(logTag, "msg === " + msg.what);
			if(!isFinishing()){
				switch (msg.what) {
				case 0:
					Intent i = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(i);
					finish();
					break;
				}
			}

			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.applyLanguage(this);
		setContentView(R.layout.activity_splash);

		SensorsDataAPI.sharedInstance(getApplicationContext()).trackInstallation( "$AppInstall" ,new JSONObject());
		tracker.enableAdvertisingIdCollection(true);

		// The message is posted before initServices, so the 300 ms is counted from here; because
		// this runs on the main thread, the message is handled no sooner than onCreate returns.
		handler.sendEmptyMessageDelayed(0, 300);

		initServices();
	}

    private void initServices() {
		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {
				VpnLineManager.getInstance().fetchLinesFromServer(getApplicationContext());
			}
		});

		OrderActionUtil.handleAction(1, getApplicationContext());

		Utils.setLongPreference(this, "req_client_cfg_info_time", 0l);
		new ServerApi().fetchClientConfig(getApplicationContext(), null);
		new ServerApi().syncModuleControl(getApplicationContext());

		// Speed URLs are refreshed only when the stored time is at or before now, and the default
		// of 0 makes a first launch always refresh.
		if(Utils.getLongPreference(getApplicationContext(), "speed_url_download_time", 0l) <= System.currentTimeMillis()){
			new ServerApi().refreshSpeedUrl(getApplicationContext(), ServicePath.UrlTypeEnum.Probe);
		}

        UserSession session = UserSession.getInstance();
        session.refreshTimestamp();


		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {
				new ServerApi().requestFreeAuthority(getApplicationContext());
			}
		});

		OrderActionUtil.syncOrders(getApplicationContext());

        requestShareData();
	}

	private void requestShareData() {
		new ServerApi().requestShareData(getApplicationContext());
	}

}
