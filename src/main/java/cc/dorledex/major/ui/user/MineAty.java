/*
 * Shows the profile screen. On each resume it redraws the logged-in or logged-out header from
 * UserSession and stored preferences, and for a positive user id it asks the server to refresh
 * user data through userInfoHandler. The isRequesting flag allows only one such request at a time.
 * Sharing reads cached share text from preferences; when no entry has content, it fetches fresh
 * data on a worker thread, caches it and posts to shareHandler, which calls shareApp again to use
 * the new cache. A broadcast receiver redraws the header when user info changes, and a long press
 * on the account area offers to copy the shown account id.
 */
package cc.dorledex.major.ui.user;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.ShareMsgData;
import cc.dorledex.major.entity.ShareMsgInfo;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.SettingsActivity;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.SettingsItemView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的页面
 */

public class MineAty extends BaseActivity implements View.OnClickListener {

	// UI组件
	private SettingsItemView shareItem, rateItem, vipItem;
	private ImageView profileImage;
	private TextView accountText, mailText, welcomeGuideText;
	private View loginButton, loggedInView;

	/**
	 * True while a refreshData request is outstanding. userInfoHandler clears it on any reply, so
	 * a request that never replies blocks every later refresh.
	 */
	private boolean isRequesting;
	/**
	 * Read from the "login_user_id" preference in updateLoginState and shown as the account text;
	 * it is 0 when nothing is stored.
	 */
	private long userId = 0;
	private UserInfoReceiver userInfoReceiver;
	/**
	 * Kept in a field so onDestroy can dismiss a popup that is still showing.
	 */
	private PopupWindow copyPopup;
	private AppMessage appMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.anim_aty_bottom_in, R.anim.anim_aty_no);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs on return from the login, account and settings screens, so the header
		// reflects any change made there.
		refreshData();
	}

	private void initViews() {

		appMessage = new AppMessage();

		loginButton = findViewById(R.id.to_login_btn);
		welcomeGuideText = findViewById(R.id.id_tv_welcome_login_guide);
		profileImage = findViewById(R.id.user_profile_iv);
		loggedInView = findViewById(R.id.mine_logined_view);
		mailText = findViewById(R.id.id_tv_user_mail);
		accountText = findViewById(R.id.user_account_tv);
		vipItem = findViewById(R.id.id_sv_myvip);
		shareItem = findViewById(R.id.id_sv_share);
		rateItem = findViewById(R.id.id_sv_rate);

		loginButton.setOnClickListener(this);
		profileImage.setOnClickListener(this);
		vipItem.setOnClickListener(this);
		shareItem.setOnClickListener(this);
		rateItem.setOnClickListener(this);
		findViewById(R.id.id_rl_close_mine).setOnClickListener(this);
		findViewById(R.id.id_sv_settings).setOnClickListener(this);

		// The long press is attached to the logged-in area only, and that view is hidden while
		// logged out.
		loggedInView.setOnLongClickListener(copyLongClickListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction("cc.speedin.international.global.module_control");
		filter.addAction("cc.speedin.international.global.ad_switch_amount");
		filter.addAction("cc.speedin.international.global.msg_count");
		filter.addAction("cc.speedin.international.global.user_info_change");
		userInfoReceiver = new UserInfoReceiver();
		// Registered here and unregistered in onDestroy; the two must stay paired so the receiver
		// is not leaked.
		registerReceiver(userInfoReceiver, filter);
	}

	private void refreshData() {
		// Local state is redrawn first, so the header is correct before, or even without, a server
		// reply.
		updateLoginState();
		if (UserSession.getInstance().getUserId(this) > 0) {
			Logger.logError(logTag, "refersh");
			requestUserInfo();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.user_profile_iv:
			// The profile image opens the account screen when logged in and the login screen
			// otherwise.
			if (UserSession.getInstance().isLoggedIn(getApplicationContext()))
				startActivity(new Intent(MineAty.this, AccountActivity.class));
			else
				startActivity(new Intent(MineAty.this, LogInActivity.class));
			break;
		case R.id.to_login_btn:
			startActivity(new Intent(MineAty.this, LogInActivity.class));
			break;

		case R.id.id_sv_myvip:
			startActivity(new Intent(MineAty.this, MyVipActivity.class));
			break;
		case R.id.id_sv_share:
			shareApp();
			break;
		case R.id.id_sv_rate:
			// 评价
			Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cc.dorledex.major"));
			startActivity(rateIntent);
			break;

		case R.id.id_sv_settings:
			startActivity(new Intent(MineAty.this, SettingsActivity.class));
			break;
		case R.id.id_rl_close_mine:
			finish();
			break;
		}
	}

	/**
	 * 更新用户登录状态的UI显示
	 */
	private void updateLoginState() {
		// Skips the work once the activity is finishing, since handler and broadcast callbacks can
		// still arrive after the user has closed the screen.
		if (isFinishing())
			return;
		// The shown id comes from preferences, while the login state and the name come from
		// UserSession.
		userId = Utils.getLongPreference(getApplicationContext(), "login_user_id", 0L);
		Logger.logError(logTag, "id:" + userId);

		if (UserSession.getInstance().isLoggedIn(getApplicationContext())) {
			loginButton.setVisibility(View.GONE);
			welcomeGuideText.setVisibility(View.GONE);
			profileImage.setBackgroundResource(R.drawable.mine_profile_login);
			profileImage.setClickable(true);
			loggedInView.setVisibility(View.VISIBLE);
			accountText.setText(String.valueOf(userId));

			String name = UserSession.getInstance().getUserName(getApplicationContext());

			// The name is shown only when non-null and not matched by Utils.isSpeedInAccount.
			// Otherwise the line is hidden and cleared so stale text from an earlier account does
			// not remain.
			if (name != null && !Utils.isSpeedInAccount(name)) {
				// 用户名不是内部帐号时才显示
				mailText.setVisibility(View.VISIBLE);
				mailText.setText(name);
			} else {
				mailText.setVisibility(View.GONE);
				mailText.setText("");
			}

		} else {
			loginButton.setVisibility(View.VISIBLE);
			welcomeGuideText.setVisibility(View.VISIBLE);
			// The image stays clickable in both states so that a logged-out user can tap it to
			// reach login.
			profileImage.setClickable(true);
			profileImage.setBackgroundResource(R.drawable.mine_profile_notlogin);
			loggedInView.setVisibility(View.GONE);
			mailText.setVisibility(View.GONE);
		}
	}

	private void requestUserInfo() {
		// Drops repeated calls while a request is pending, for example during quick pause and
		// resume cycles.
		if (!isRequesting) {
			isRequesting = true;
			ServerApi serverApi = new ServerApi();
			serverApi.refreshData(getApplicationContext(), userInfoHandler);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private Handler userInfoHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The flag is reset for every reply so the next resume can request again; 1 redraws
			// the header, -5 shows the token error and other values change nothing else.
			isRequesting = false;
			if (msg.what == 1) {
				updateLoginState();
			} else if (msg.what == -5) {
				showTokenError();
			}
			return true;
		}
	});

	@Override
	public void onDestroy() {
		// The receiver is unregistered before super.onDestroy, and an open popup is dismissed so
		// no window is left attached to a destroyed activity.
		if (userInfoReceiver != null) {
			unregisterReceiver(userInfoReceiver);
		}

		super.onDestroy();
		if (copyPopup != null && copyPopup.isShowing()) {
			copyPopup.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void shareApp() {
		// The cache is a JSON list of ShareMsgInfo written by fetchShareData; an empty default
		// skips parsing.
		String shareMsgString = Utils.getStringPreference(getApplicationContext(), "share_msg_string", "");
		Logger.logError(logTag, "shareStr:" + shareMsgString);
		String message = "";
		String shareTitle = "";
		if (!TextUtils.isEmpty(shareMsgString)) {
			List<ShareMsgInfo> shareInfoList = JsonUtils.jsonToList(shareMsgString, ShareMsgInfo[].class);
			if (shareInfoList != null) {
				// The first entry with non-empty content wins. Its content and url are joined with
				// no separator, and its title becomes the chooser title.
				for (ShareMsgInfo shareInfo : shareInfoList) {
					if (!TextUtils.isEmpty(shareInfo.getContent())) {
						message = shareInfo.getContent() + shareInfo.getUrl();
						shareTitle = shareInfo.getTitle();
						break;
					}
				}
			}
		}

		// A non-empty message opens the system chooser; otherwise a fetch starts, and a successful
		// one leads back here through shareHandler.
		if (!TextUtils.isEmpty(message)) { // 分享文本
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(intent, shareTitle));
		} else {
			// 没有分享文本则请求数据
			fetchShareData(false);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_aty_no, R.anim.anim_aty_bottom_out);
	}

	View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Places the popup centred above the pressed view: x = left + width/2 − popupWidth/2,
			// y = top − popupHeight. For a view at x 100 and 400 wide with a 200-wide popup, x is
			// 200.
			int copy_bg_height = (int) getResources().getDimension(R.dimen.copy_bg_height);
			int copy_bg_width = (int) getResources().getDimension(R.dimen.copy_bg_width);
			View contentView = View.inflate(MineAty.this, R.layout.layout_copy, null);

			copyPopup = new PopupWindow(contentView, copy_bg_width, copy_bg_height);
			copyPopup.setOutsideTouchable(true);
			// The background drawable is set together with setOutsideTouchable so that a tap
			// outside the popup dismisses it.
			copyPopup.setBackgroundDrawable(new ColorDrawable(0));

			int[] location = new int[2];
			v.getLocationOnScreen(location);

			if (!copyPopup.isShowing()) {
				copyPopup.showAtLocation(v, Gravity.NO_GRAVITY, location[0] + v.getWidth() / 2 - copy_bg_width / 2,
						location[1] - copy_bg_height);

				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// Copies the account text, which updateLoginState fills with the user id.
						ClipData clipData = ClipData.newPlainText(null, accountText.getText().toString());
						clipboardManager.setPrimaryClip(clipData);

						ToastUtil.show(MineAty.this, getString(R.string.mine_copy_success));

						copyPopup.dismiss();
					}
				});
			}

			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	};

	/**
	 * fetchShareData:分享数据请求.
	 * 
	 * @param isDefaultUser 为 true 时使用默认 userId 请求, 且不缓存结果
	 */
	private void fetchShareData(final boolean isDefaultUser) {
		Logger.logWarning(logTag, "点击分享按钮 本地没有分享数据 先请求数据在发起分享");
		// The progress dialog is shown on the UI thread before the background work starts, and
		// shareHandler cancels it for every result.
		appMessage.showProgress(this, getString(R.string.common_loading));
		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<>();
				// With isDefaultUser true, the request carries a fixed userId and no token, and
				// its result is not cached.
				if (!isDefaultUser) {
					params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
					params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
				} else {
					params.put("userId", 100000);
				}
				params.put("time", TimeUtils.formatCurrentTimestamp());
				params.put("lang", Utils.getLanguageCode(getApplicationContext()));
				params.put("shareType", 1);

				ServerApi serverApi = new ServerApi();
				// The request runs on the worker thread, and results are posted to shareHandler,
				// which was created on the main thread so it can touch the UI.
				ShareMsgData shareMsg = serverApi.requestShareMsg(getApplicationContext(), ServicePath.UrlTypeEnum.ShareMsg, params);
				// Success needs status 1 and a non-empty info list; anything else, including a
				// null response, posts 200.
				if (shareMsg != null && shareMsg.getStatus() == 1 && shareMsg.getFields() != null
						&& shareMsg.getFields().getInfo() != null && shareMsg.getFields().getInfo().size() > 0) {
					// Only user-specific results are cached, together with the fetch time under
					// "share_msg_success_time".
					if (!isDefaultUser) {
						Utils.setStringPreference(getApplicationContext(), "share_msg_string",
								JsonUtils.toJsonWithoutIdFields(shareMsg.getFields().getInfo()));
						Utils.setLongPreference(getApplicationContext(), "share_msg_success_time",
								System.currentTimeMillis());
					}
					// 没有一条带内容的分享文本时按分享失败提示，不再回到 shareApp 重新请求
					int what = 0;
					// what becomes 100 if any entry has content; shareHandler then calls shareApp,
					// which finds that entry in the cache just written.
					for (ShareMsgInfo info : shareMsg.getFields().getInfo()) {
						if (!TextUtils.isEmpty(info.getContent())) what = 100;
					}
					shareHandler.sendEmptyMessage(what);
				} else {
					shareHandler.sendEmptyMessage(200);
				}
			}
		});
	}

	private class UserInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Of the four registered actions, only the user info change leads to a redraw of the
			// login state.
			if ("cc.speedin.international.global.module_control".equals(action)) {
				
			} else if ("cc.speedin.international.global.msg_count".equalsIgnoreCase(action)) {
				
			} else if ("cc.speedin.international.global.user_info_change".equalsIgnoreCase(action)) { // 用户信息变化

				updateLoginState();
			}
		}
	}

	private Handler shareHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			appMessage.cancelProgress();

			// Only cases 1 and -1 read serviceData. fetchShareData posts empty messages, so it
			// sends only 0, 100 or 200 and obj is null for those.
			ServiceData serviceData = (ServiceData) msg.obj;
			switch (msg.what) {

			case 100: // 根据分享数据进行分享
				shareApp();
				break;
			case 200: // 网络错误
				ToastUtil.show(MineAty.this, getString(R.string.common_bad_net));
				Logger.logInfo(logTag, "分享点击 请求分享数据失败了");
				break;
			case 0: // 分享失败
				ToastUtil.show(MineAty.this, getString(R.string.invite_friend_share_faile));
				break;
			case 1: // 显示返回的消息
				ToastUtil.show(MineAty.this, serviceData.getMsg());
				break;
			case -1: // 操作失败提示
				ToastUtil.show(MineAty.this, serviceData.getMsg());
				break;
			case -5:
				showTokenError();
				break;
			}

			return true;
		}
	});
}
