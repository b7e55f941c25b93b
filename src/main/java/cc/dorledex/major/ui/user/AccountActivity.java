/*
 * Shows the signed-in user's account screen: the user id, the bound e-mail, the Google and
 * Facebook binding state, and a logout button. On create, the platform items are drawn as unbound
 * and the bound-account list is requested on a worker thread. boundListHandler stores the reply in
 * boundList and calls refreshBindInfo again. Tapping a platform item either starts authorization
 * (Umeng share API or Google sign-in, both ending in bindPlatform) or confirms an unbind. Network
 * calls report back through three Handler callbacks on the thread that created the activity;
 * bindHandler reloads the list after a successful bind or unbind.
 */
package cc.dorledex.major.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.WindowUtils;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Bound;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.view.AccountItemView;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.sweetalert.CommonDlg;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.wifiin.inesdk.INEControler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountActivity extends BaseActivity implements View.OnClickListener, AccountItemView.AcItemClickListener {
    private TextView titleText;
    /**
     * Request code for BindEmailAty; onActivityResult reloads the bound list when that screen
     * returns RESULT_OK.
     */
    private static final int REQUEST_BIND_EMAIL = 0x102;
    private RelativeLayout emailItem;
    private AccountItemView googleItem;
    private AccountItemView facebookItem;
    /**
     * Latest server list of bound accounts. It starts empty, so the first refreshBindInfo shows
     * every platform unbound, and boundListHandler replaces its contents as a whole.
     */
    private List<Bound> boundList = new ArrayList<>();
    /**
     * The login-type-4 entry last seen by refreshBindInfo; it is kept if a later list has no such
     * entry, and confirmUnbind reads it to launch e-mail binding.
     */
    private Bound emailBound;
    /**
     * Kept so logoutHandler can dismiss the dialog that started the logout once the server reply
     * arrives.
     */
    private CommonDlg confirmDialog;
    private TextView emailNameView;
    private AppMessage loadingMessage;
    private View logoutButton;
    private View logoutText;
    private View logoutProgress;
    /**
     * Platform code of the most recent bind request; bindHandler's -130 branch uses it to name the
     * platform in the failure dialog.
     */
    private int loginType;
    private TextView userIdView;
    /**
     * Account of the e-mail entry; confirmUnbind shows nothing while this is still empty.
     */
    private String currentAccount;
    /**
     * Created on first Google authorization and reused afterwards.
     */
    private GoogleSignInHelper googleSignInHelper;
    /**
     * Receives the logout reply: obj is a ServiceData and what is its status, or -1. The button,
     * spinner and touch are restored first, whatever the result.
     */
    private Handler logoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            logoutProgress.setVisibility(View.GONE);
            logoutText.setVisibility(View.VISIBLE);
            WindowUtils.enableTouch(AccountActivity.this);
            ServiceData data = (ServiceData) message.obj;
            if (confirmDialog != null) {
                confirmDialog.dismissWithAnimation();
            }
            loadingMessage.cancelProgress();
            // Statuses other than -1, 1 and -5 only restore the UI; the activity stays open and
            // login data is kept.
            switch (message.what) {
                case -1:
                    String msg = data.getMsg();
                    if (msg == null) {
                        msg = getString(R.string.common_bad_server);
                    }
                    ToastUtil.show(AccountActivity.this, msg);
                    break;
                case 1:
                // Status -5 takes the same path as 1, so the local sign-out also runs for it.
                case -5:
                    // The user id is read here, before clearLoginData below, so the push alias can
                    // still be removed; a non-positive id skips removal and the callback result is
                    // ignored.
                    long userId = UserSession.getInstance().getUserId(AccountActivity.this);
                    if (userId > 0) {
                        PushAgent.getInstance(AccountActivity.this).removeAlias(String.valueOf(userId), "SpeedInId", new UTrack.ICallBack() {
                            @Override
                            public void onMessage(boolean isSuccess, String message) {

                            }
                        });
                    }

                    AccountUtil.clearLoginData(AccountActivity.this);

                    MobclickAgent.onProfileSignOff();
                    // The VPN is disconnected only when the selected line has mode 1 and the
                    // controller state is 1 or 2; any other line or state is left running.
                    VpnLine vpnLine = Utils.getSelectedLine(getApplicationContext());
                    if (vpnLine != null && vpnLine.getMode() == 1) {
                        INEControler ineController = InVpnApplication.getInstance().getVpnController();
                        if (ineController.getINEState() == 1 || ineController.getINEState() == 2) {
                            ineController.disconnect(getApplicationContext());
                        }
                    }
                    // RESULT_OK tells the caller the user signed out before this screen closes.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
            return true;
        }
    });
    /**
     * Reply from loadBoundList: what 1 carries Fields, 4097 means no response, any other value is
     * the server status with its message string in obj.
     */
    private Handler boundListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            loadingMessage.cancelProgress();
            switch (msg.what) {
                // The progress indicator has already been cancelled above for every status,
                // including -5.
                case -5:
                    showTokenError();
                    break;
                case 1:
                    Fields fields = (Fields) msg.obj;
                    // A null or empty list leaves boundList and the items as they were, so entries
                    // from an earlier load remain shown.
                    if (fields != null && fields.getBound() != null && fields.getBound().size() > 0) {

                        boundList.clear();
                        boundList.addAll(fields.getBound());
                        Logger.logError(logTag, "初始化数据");
                        refreshBindInfo();
                    }
                    break;
                case 4097:
                    ToastUtil.show(getApplicationContext(), R.string.common_bad_net);
                    break;
                default:
                    ToastUtil.show(getApplicationContext(), (String) msg.obj);
                    break;

            }
            return true;
        }
    });
    /**
     * Callbacks for getPlatformInfo in authorizePlatform; the loading indicator shown in onStart
     * is cancelled on every outcome.
     */
    private UMAuthListener shareAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            Logger.logError(logTag, "----------三方平台 " + platform + "开始授权----------");
            loadingMessage.showProgress(AccountActivity.this, getString(R.string.common_loading));
        }

        @Override
        public void onComplete(final SHARE_MEDIA platform, int action, Map<String, String> data) {
            Logger.logError(logTag, "----------三方平台 " + platform + "授权成功----------");
            loadingMessage.cancelProgress();
            String openId = null;
            String nickName = "";
            // QQ and WeChat report the id under "openid", other platforms under "uid"; the
            // nickname comes from "name" and may be null. An empty id sends no bind request.
            if (platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.WEIXIN) {
                openId = data.get("openid");
            } else {
                openId = data.get("uid");
            }

            nickName = data.get("name");
            Logger.logError(logTag, "id" + openId + "nickName" + nickName);

            if (!TextUtils.isEmpty(openId)) {
                Logger.logError(logTag, "三方平台" + platform + "获取到的 uid === " + openId + " nickName === " + nickName);
                bindPlatform(openId, AccountUtil.shareMediaToCode(platform), nickName);
            }


        }

        @Override
        public void onError(final SHARE_MEDIA platform, int action, final Throwable t) {
            loadingMessage.cancelProgress();
            Logger.logError(logTag, "----------三方平台 " + platform + " 授权错误" + " code = " + action + " 错误 = " + t + "----------");
            // Posted to the UI thread; only a WeChat error whose message contains "2008" shows a
            // toast, all other errors are only logged.
            AccountActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (platform == SHARE_MEDIA.WEIXIN && t != null && t.getMessage() != null && t.getMessage().contains("2008")) {
                        ToastUtil.show(getApplicationContext(), getString(R.string.user_auth_err_we_chat));
                    }
                }
            });

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            loadingMessage.cancelProgress();
            Logger.logError(logTag, "----------三方平台 " + platform + " code = " + action + " 用户授权取消----------");
        }
    };
    /**
     * Replies to bindAccount and unbindAccount. Status 1 reloads the list, -130 shows a failure
     * dialog, 4097 shows the network toast, any other status shows the server message.
     */
    private Handler bindHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case -130:
                    try{
                        // The content is three string parts with the platform name from loginType
                        // inserted twice; any exception while building or showing the dialog is
                        // caught and ignored.
                        final CommonDlg bindDialog = new CommonDlg(AccountActivity.this);
                        bindDialog.setTitleText(getString(R.string.ac_bind_fail))
                                .setContentText(getString(R.string.ac_bind_fail_note_a) + getString(AccountUtil.shareNameRes(loginType)) + getString(R.string.ac_bind_fail_note_b) + getString(AccountUtil.shareNameRes(loginType)) + getString(R.string.ac_bind_fail_note_c))
                                .setConfirmText(getString(R.string.ac_bind_fial_know))
                                .setSureClickListener(new CommonDlg.OnSureClickListener() {
                                    @Override
                                    public void onSure(String userName) {
                                        bindDialog.cancel();
                                    }
                                }).show();
                    }catch(Exception e){

                    }
                    break;
                case 1:
                    loadBoundList();
                    break;
                case 4097:
                    ToastUtil.show(getApplicationContext(), R.string.common_bad_net);
                    break;
                default:
                    ToastUtil.show(getApplicationContext(), (String) msg.obj);
                    break;
            }

            return true;
        }
    });

    /**
     * Used by unbindPlatform; every outcome is only logged and nothing on screen changes.
     */
    private UMAuthListener unbindAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            Logger.logError(logTag, "+++++++++++三方平台 " + platform + "开始解除授权+++++++++++");
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Logger.logError(logTag, "+++++++++++三方平台 " + platform + " code = " + action + " 解除授权成功+++++++++++");
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Logger.logError(logTag, "----------三方平台 " + platform + " 解除授权错误" + " code = " + action + " 错误 = " + t + "----------");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Logger.logError(logTag, "+++++++++++三方平台 " + platform + "取消解除授权+++++++++++");
        }
    };

    /**
     * Views must exist before listeners are bound and refreshBindInfo runs. The first refresh
     * shows the user id and unbound items until the loadBoundList reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initViews();
        bindListeners();
        refreshBindInfo();
        loadBoundList();
    }

    private void initViews() {
        titleText = findViewById(R.id.actionbar_title);
        logoutButton = findViewById(R.id.id_account_logout);
        logoutText = findViewById(R.id.id_tv_logout);
        logoutProgress = findViewById(R.id.id_logout_progress);
        titleText.setText(R.string.settings_account_number);
        emailItem = findViewById(R.id.id_ac_item_e_mail);
        emailNameView = findViewById(R.id.id_tv_email_name);
        userIdView = findViewById(R.id.id_tv_user_id);
        googleItem = findViewById(R.id.id_ac_item_google);
        facebookItem = findViewById(R.id.id_ac_item_facebook);
        // One AppMessage is shared by the loading, authorization and logout progress displays.
        loadingMessage = new AppMessage();
    }

    /**
     * Google and Facebook items report through onClickAcItem; the back button, logout, e-mail item
     * and change-password row go to onClick.
     */
    private void bindListeners() {
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        emailItem.setOnClickListener(this);
        googleItem.setItemClickListener(this);
        facebookItem.setItemClickListener(this);
        findViewById(R.id.id_change_password).setOnClickListener(this);
        findViewById(R.id.id_ac_item_e_mail).setOnClickListener(this);
    }


    /**
     * Both platform items are reset to unbound with empty nicknames, then re-marked from
     * boundList, so repeated calls give the same item state. The e-mail text is not reset and
     * keeps its previous value when no type-4 entry is present.
     */
    private void refreshBindInfo() {
        googleItem.setBoundInfo(false);

        facebookItem.setBoundInfo(false);


        googleItem.setNickName("");

        facebookItem.setNickName("");

        userIdView.setText(String.valueOf(UserSession.getInstance().getUserId(this)));
        // Login type 4 (e-mail) sets currentAccount and emailBound (the last one, if there are
        // several); Google and Facebook mark their items bound.
        if (boundList.size() > 0) {
            for (Bound user : boundList) {
                switch (user.getLoginType()) {
                    // e-mail login
                    case 4:
                        currentAccount = user.getAccount();
                        emailBound = user;
                        // The e-mail text is set only when isSpeedInAccount returns false for the
                        // account; otherwise the view keeps whatever text it had.
                        if (!Utils.isSpeedInAccount(user.getAccount()))
                            emailNameView.setText(user.getAccount());
                        break;
                    case 6:
                        googleItem.setBoundInfo(true);
                        break;
                    case 7:
                        facebookItem.setBoundInfo(true);
                        break;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.id_ac_item_e_mail:
                startActivity(new Intent(this, EmailAty.class));
                break;
            case R.id.id_change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.id_account_logout:
                // A new dialog is built on each tap and stored in confirmDialog; confirming calls
                // logout, and cancel has no extra action.
                confirmDialog = new CommonDlg(this).setTitleText(getString(R.string.account_logout_prompt))
                        .setConfirmText(getString(R.string.confirm))
                        .setCancelText(getString(R.string.cancel))
                        .setCancelClickListener(null)
                        .setSureClickListener(new CommonDlg.OnSureClickListener() {
                            @Override
                            public void onSure(String userName) {
                                logout();
                            }
                        });
                confirmDialog.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logError(logTag, "onActivityResult request:" + requestCode + ",resultCode:" + resultCode);
        // Every result is first handed to UMShareAPI so its authorization listeners can fire. The
        // bind-email and Google sign-in checks that follow are independent of each other.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BIND_EMAIL && resultCode == RESULT_OK) {
            loadBoundList();
        }
        // Google sign-in result
        if (requestCode == GoogleSignInHelper.RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Logger.logError(logTag, "goolge result:" + result);
            // A failed or missing sign-in result ends silently. On success the Google account id
            // becomes the openId, type 6 is used and the display name is the nickname.
            if (result != null && result.isSuccess()) {
                Logger.logError(logTag, "handleSignInResult-->success");
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null) {
                    Logger.logError(logTag, "用户名:" + acct.getDisplayName() + ",用户email:" + acct.getEmail() + ",用户头像:" + acct.getPhotoUrl() + ",用户Id:" + acct
                            .getId());
                    bindPlatform(acct.getId(), 6, acct.getDisplayName());
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Touch is disabled and the spinner is shown until logoutHandler restores them. The server
     * request runs on a worker thread, and the local Umeng deauthorization starts right away
     * without waiting for the reply.
     */
    private void logout() {
        logoutProgress.setVisibility(View.VISIBLE);
        logoutText.setVisibility(View.GONE);
        WindowUtils.disableTouch(this);
        final Map<String, Object> data = new HashMap<>(3);
        data.put("userId", UserSession.getInstance().getUserId(this));
        data.put("token", UserSession.getInstance().getToken(this));
        data.put("lang", Utils.getLanguageCode(this));
        ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {
                Message msg = logoutHandler.obtainMessage();
                ServiceData serviceData = null;
                // A null response or any exception becomes status -1 with the network-error
                // message, so logoutHandler always gets a non-null ServiceData to read in its -1
                // branch.
                try {
                    serviceData = new ServerApi().requestService(getApplicationContext(), ServicePath
                            .UrlTypeEnum.Logout, data);
                    if (serviceData != null) {
                        msg.what = serviceData.getStatus();
                    } else {
                        serviceData = new ServiceData();
                        serviceData.setMsg(getString(R.string.common_bad_net));
                        msg.what = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    serviceData = new ServiceData();
                    serviceData.setMsg(getString(R.string.common_bad_net));
                    msg.what = -1;
                } finally {
                    msg.obj = serviceData;
                    logoutHandler.sendMessage(msg);
                }
            }
        });
        // Maps the stored login type to a platform; for anything but QQ, WeChat or Facebook,
        // unbindPlatform does nothing.
        unbindPlatform(AccountUtil.codeToShareMedia(UserSession.getInstance().getLoginType(getApplicationContext())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the e-mail text from the session user name each time the screen returns, for
        // example after EmailAty; it is skipped when isSpeedInAccount returns true.
        if (!Utils.isSpeedInAccount(UserSession.getInstance().getUserName(getApplicationContext())))
            emailNameView.setText(UserSession.getInstance().getUserName(getApplicationContext()));
    }

    //加载三方平台列表
    private void loadBoundList() {
        // The indicator shown here is cancelled by boundListHandler for every reply status.
        loadingMessage.showProgress(this, getString(R.string.common_loading));
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
                map.put("token", UserSession.getInstance().getToken(getApplicationContext()));
                map.put("lang", Utils.getLanguageCode(getApplicationContext()));
                ServiceData data = new ServerApi().requestService(getApplicationContext(), ServicePath
                        .UrlTypeEnum.BoundList, map);
                Message msg = boundListHandler.obtainMessage();
                // Status 1 sends the Fields object; another status sends its message; a null
                // response becomes 4097.
                if (data != null) {
                    if (data.getStatus() == 1) {
                        msg.what = 1;
                        msg.obj = data.getFields();
                    } else {
                        msg.what = data.getStatus();
                        msg.obj = data.getMsg();
                    }
                } else {
                    msg.what = 4097;
                }
                boundListHandler.sendMessage(msg);

            }
        });
    }

    @Override
    public void onClickAcItem(View view) {
        // A bound platform is offered for unbinding, an unbound one is authorized and bound.
        int type = view.getId() == R.id.id_ac_item_google ? 6 : 7;
        for (Bound bound : boundList) {
            if (bound.getLoginType() == type) {
                confirmUnbind(type, bound, AccountUtil.codeToShareMedia(type));
                return;
            }
        }
        authorizePlatform(AccountUtil.codeToShareMedia(type));

    }

    /**
     * QQ, WeChat and Facebook authorize through Umeng and reply to shareAuthListener. Google uses
     * the helper, whose result returns in onActivityResult under RC_SIGN_IN. Any other platform
     * does nothing.
     */
    private void authorizePlatform(SHARE_MEDIA platform) {
        if (platform == SHARE_MEDIA.QQ
                || platform == SHARE_MEDIA.WEIXIN
                || platform == SHARE_MEDIA.FACEBOOK
                ) {
            UMShareAPI.get(this).getPlatformInfo(this, platform, shareAuthListener);
        } else if (platform == SHARE_MEDIA.GOOGLEPLUS) {
            if (googleSignInHelper == null) {
                googleSignInHelper = new GoogleSignInHelper(this);
            }
            googleSignInHelper.signIn();
        }
    }

    private void bindPlatform(String openId, int type, String nickname) {
        // Recorded before the request so bindHandler can name the platform if the bind fails with
        // -130.
        loginType = type;
        Map<String, Object> map = new HashMap<>();
        map.put("openId", openId);
        map.put("loginType", type);
        map.put("nickname", nickname);
        map.put("userId", UserSession.getInstance().getUserId(getApplication()));
        map.put("token", UserSession.getInstance().getToken(getApplicationContext()));
        // The reply goes to bindHandler, whose status-1 branch reloads the list and redraws the
        // items.
        new ServerApi().bindAccount(getApplicationContext(), map, bindHandler);
    }

    /**
     * Only revokes the local Umeng authorization for QQ, WeChat or Facebook; the server binding is
     * untouched, and other platforms are ignored.
     */
    private void unbindPlatform(SHARE_MEDIA platform) {
        if (platform == SHARE_MEDIA.QQ
                || platform == SHARE_MEDIA.WEIXIN
                || platform == SHARE_MEDIA.FACEBOOK
                ) {
            Logger.logError(logTag, "解绑" + platform);
            UMShareAPI.get(this).deleteOauth(this, platform, unbindAuthListener);

        } else if (platform == SHARE_MEDIA.GOOGLEPLUS) {
        }
    }

    private void confirmUnbind(final int bindType, final Bound bound, final SHARE_MEDIA media) {
        // Nothing is shown until an e-mail entry has set currentAccount.
        if (!TextUtils.isEmpty(currentAccount)) {
            final CommonDlg unbindDialog = new CommonDlg(AccountActivity.this);
            // With exactly two bound entries and an e-mail account that passes isSpeedInAccount,
            // unbinding is refused. Example: entries {type 4, type 6} give this branch; adding a
            // type-7 entry makes the size 3 and leads to the normal confirmation.
            if (boundList.size() == 2 && Utils.isSpeedInAccount(currentAccount)) {
                unbindDialog.setTitleText(getString(R.string.ac_cannot_unbind))
                        .setConfirmText(getString(R.string.common_confirm_a))
                        .setCancelText(getString(R.string.common_cancel))
                        .setCancelClickListener(null)
                        .setSureClickListener(new CommonDlg.OnSureClickListener() {
                            @Override
                            public void onSure(String userName) {
                                if (emailBound != null) {
                                    if (!TextUtils.isEmpty(emailBound.getAccount())) {
                                        if (Utils.isSpeedInAccount(emailBound.getAccount())) {
                                            // Opens e-mail binding with the current account and
                                            // its guest password; a RESULT_OK return reloads the
                                            // list through REQUEST_BIND_EMAIL.
                                            Intent intent = new Intent(AccountActivity.this, BindEmailAty.class);
                                            intent.putExtra("bind_from_position", 2);
                                            intent.putExtra("origin_mail", emailBound.getAccount());
                                            intent.putExtra("origin_pwd", AccountUtil.getGuestPassword(getApplicationContext(), emailBound.getAccount()));
                                            startActivityForResult(intent, REQUEST_BIND_EMAIL);
                                        }

                                    }
                                }
                            }
                        }).show();
            } else {
                unbindDialog.setTitleText(getString(R.string.ac_confirm_unbind))
                        .setContentText(getString(R.string.ac_unbind_note_a) + getString(AccountUtil.shareNameRes(bindType)) + getString(R.string.ac_unbind_note_b))
                        .setConfirmText(getString(R.string.ac_ok_unbind))
                        .setCancelText(getString(R.string.ac_cancel_unbind))
                        .setCancelClickListener(null)
                        .setSureClickListener(new CommonDlg.OnSureClickListener() {
                            @Override
                            public void onSure(String userName) {
                                Logger.logError(logTag, "解除绑定");

                                // The server unbind comes first; the local platform
                                // deauthorization follows without waiting for its reply.
                                unbindAccount(bindType, bound);
                                unbindPlatform(media);
                            }
                        }).show();
            }

        }

    }

    /**
     * Does nothing when the entry is null or has an empty account. The entry's account is sent as
     * openId with its login type. The reply goes to bindHandler as status plus message, or 4097
     * when no response comes back.
     */
    private void unbindAccount(int type, Bound bound) {
        if (bound == null || TextUtils.isEmpty(bound.getAccount())) return;

        final Map<String, Object> params = new HashMap<>();
        params.put("openId", bound.getAccount());
        params.put("loginType", type);
        params.put("userId", UserSession.getInstance().getUserId(getApplication()));
        params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                ServiceData serviceData = new ServerApi().requestService(getApplicationContext(), ServicePath.UrlTypeEnum.UnBindPlat, params);
                Message msg = bindHandler.obtainMessage();
                if (serviceData != null) {
                    msg.what = serviceData.getStatus();
                    msg.obj = serviceData.getMsg();
                } else {
                    msg.what = 4097;
                }
                bindHandler.sendMessage(msg);
            }
        });
    }
}
