/*
 * Drives sign-in and sign-up for email accounts and for QQ, WeChat and Facebook (through
 * UMShareAPI) and Google (through GoogleSignInHelper). Text watchers enable the submit buttons,
 * and clicks start requests whose results come back as Messages on the main-thread handlers:
 * loginResultHandler, registerResultHandler and bindResultHandler. A third-party login that the
 * server rejects falls back to a generated guest email account, and that guest account is then
 * bound to the third-party openId. The chain can end in BindEmailAty, in a new-user dialog showing
 * a native ad or VIP styling, or in finishing with RESULT_OK. The fields loginType, openId,
 * nickname, tempEmail and emailRegisterStep carry state between these asynchronous steps, so they
 * must be set before requestLogin or requestRegister runs.
 */
package cc.dorledex.major.ui.user.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.AdUnitIds;
import cc.dorledex.major.common.util.AnalyticsUtil;
import cc.dorledex.major.common.util.DeepLinkRouter;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Bound;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.ui.mytickets.MyTicketsActivity;
import cc.dorledex.major.ui.user.BindEmailAty;
import cc.dorledex.major.ui.user.GoogleSignInHelper;
import cc.dorledex.major.ui.user.InputVerifyCodeActivity;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.InVpnDialog;
import cc.dorledex.major.view.StatusBarUtil;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import in.ads.AdError;
import in.ads.AdsConst;
import in.ads.NativeAds;
import in.ads.NativeAdsListener;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

  /**
   * Intent extra key read in initData; TAB_LOGIN or TAB_REGISTER selects the starting tab, and any
   * other value leaves the login tab showing.
   */
  public static final String PARAM_AIM_TAB = "param_aim_tab";
  public static final String TAB_LOGIN = "tab_login";
  public static final String TAB_REGISTER = "tab_register";

  /**
   * Request code for BindEmailAty, matched in onActivityResult to decide between the new-user
   * dialog and finishing.
   */
  private static final int REQUEST_CODE_BIND_EMAIL = 501;

  private Button loginSubmitButton;
  private TextView forgetPasswordText;
  private EditText loginPwdInput;
  private ImageView wechatLoginIcon;
  private ImageView qqLoginIcon;
  private View loginTabView;
  private View registerTabView;
  private View loginTabFlag;
  private View registerTabFlag;
  /**
   * 0 means the login tab and 1 the register tab; only showLoginTab and showRegisterTab change it,
   * and login submit and saveCredentials branch on it.
   */
  private int currentTab = 0;
  private View loginLayout;
  private View registerLayout;
  private EditText registerEmailInput;
  private EditText registerPwdInput;
  private Button registerSubmitButton;
  private boolean hasResumed;
  private boolean unusedFlag;
  private AppMessage progressDialog;
  private String pushPoint;
  private NativeAds nativeAds;
  /**
   * Filled from message 119 and used as the body text of the new-user dialog.
   */
  private String praiseContent = "";
  /**
   * One-shot guard: showNewUserDialog displays nothing unless this is true, and it clears the
   * flag, so the dialog appears at most once per new-user result even if several paths call it.
   */
  private boolean showPraiseDialog = false;
  /**
   * Set by message 119; decides whether returning from BindEmailAty shows the new-user dialog or
   * just finishes, and whether a successful bind waits for an ad load first.
   */
  private boolean needAdAfterResult = false;
  private Handler ignoreHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        default:
          break;
      }
      return true;
    }
  });

  /**
   * Receives login outcomes: what is the outcome, and arg1 is compared with the same type codes as
   * loginType (4 for email; 2, 5, 6 and 7 for third parties).
   */
  private Handler loginResultHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // onClick disables the button before requesting, blocking duplicate submits; every outcome
      // lands here, so re-enabling first keeps the button usable after failures.
      loginSubmitButton.setClickable(true);
      Logger.logInfo(logTag, "msg what === " + msg.what);
      switch (msg.what) {
        case -1:
          // A failed email login ends here, showing the server text or a generic server error when
          // that text is empty.
          if (msg.arg1 == 4) {
            if (progressDialog != null) {
              progressDialog.cancelProgress();
            }
            String msgInfo = (String) msg.obj;
            if (!TextUtils.isEmpty(msgInfo)) {
              ToastUtil.show(getApplicationContext(), msgInfo);
            } else {
              ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_server));
            }
          } else if (msg.arg1 == 2 || msg.arg1 == 5 || msg.arg1 == 6
              || msg.arg1 == 7) {
            // 第三方登陆
            loginWithTempEmail();
          }
          break;
        case 1:
          if (progressDialog != null) {
            progressDialog.cancelProgress();
          }
          // An email-type success while loginType is not 4 is the guest-account login of a
          // third-party flow, so the openId still has to be bound to it before the flow completes.
          if (msg.arg1 == 4 && loginType != 4) {
              bindThirdPartyAccount();
          }
          else {
              onLoginSuccess();
              // A direct third-party success checks which accounts are bound, and that check
              // finishes the activity; an email success saves the credentials, opens any push
              // target and finishes here.
              if(msg.arg1 != 4){
                  checkBoundAccounts();
              } else {
                  if (msg.arg1 == 4 && loginType == 4) {
                      saveCredentials();
                  }
                  openPushPoint();
                  setResult(Activity.RESULT_OK);
                  finish();
              }
          }
          break;
        case 256:
          if (progressDialog != null) {
            progressDialog.cancelProgress();
          }
          ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_net));
          break;
        // New-user result: stores the praise text, arms the one-shot dialog and marks that the
        // ad/VIP dialog is still owed after any binding step.
        case 119:
          praiseContent = String.valueOf(msg.obj);
          showPraiseDialog = true;
          needAdAfterResult = true;
          onLoginSuccess();
          handleAdOrVipFlow(msg.arg1);
          break;
        // Posted by handleAdOrVipFlow 3000 ms after the ad load starts, giving the ad that long to
        // become ready before the dialog is chosen.
        case 100:
            showAdOrVipDialog();
            break;
        default:
          // Any other code is a server-reported failure whose text is in obj.
          if (progressDialog != null) {
            progressDialog.cancelProgress();
          }
          ToastUtil.show(LoginActivity.this, (String) msg.obj);
          break;
      }
      return true;
    }
  });

  /**
   * isShowPay true gives the VIP-styled dialog; false with a ready ad switches it to ad style and
   * reports the impression with the platform's unit id. Both buttons finish the activity, and
   * "sure" opens MyTicketsActivity first.
   */
  private void showNewUserDialog(boolean isShowPay, String source) {
    Logger.logError(logTag, "新人广告");
    if (showPraiseDialog) {
      showPraiseDialog = false;
      if(progressDialog != null){
        progressDialog.cancelProgress();
      }
      InVpnDialog dialog = new InVpnDialog(this);
      dialog.setVipStyleDialog(isShowPay);
      if (!isShowPay && nativeAds != null && nativeAds.isReady()) {
        AdsConst.AdsPlatform from = nativeAds.getLoadFrom();
        if (from != null) {
          reportAdShow(from.toString(), AdUnitIds.getNativeAdIds().get(from), false);
        }
        dialog.setADDialogStyle(source, nativeAds);
      }
      dialog.setTitleText(getString(R.string.user_login_new_praise)).setContentText(praiseContent)
          .setSureBtnText(getString(R.string.common_user_now))
          .setCancelBtnText(getString(R.string.common_later))
          .setBtnClickListener(new InVpnDialog.onBtnClickListener() {
            @Override
            public void onSure() {
              startActivity(new Intent(LoginActivity.this, MyTicketsActivity.class));
              finish();
            }
            @Override
            public void onCancel() {
              finish();
            }
          });
      // The dialog can be reached from delayed messages, so it is skipped once the activity is
      // finishing.
      if(!isFinishing()){
        dialog.show();
      }
    }
  }

  /**
   * Register-tab rule: trimmed email non-empty and trimmed password 6 to 50 characters; "abc12"
   * (5) keeps the button disabled and "abc123" (6) enables it. The email format is checked only on
   * submit.
   */
  private TextWatcher registerInputWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      registerPassword = registerPwdInput.getText().toString().trim();
      registerEmail = registerEmailInput.getText().toString().trim();
      if ((registerEmail.length() >= 1) && (registerPassword.length() >= 6 && registerPassword.length() <= 50)) {
        registerSubmitButton.setBackgroundResource(R.drawable.selector_login_round_corner);
        registerSubmitButton.setClickable(true);
      } else {
        registerSubmitButton.setBackgroundResource(R.drawable.shape_round_coner_green_pressed);
        registerSubmitButton.setClickable(false);
      }
    }
  };
  private EditText loginEmailInput;
  private ImageView closeButton;
  private String loginEmail;
  private String loginPassword;
  private String registerEmail;
  private String registerPassword;
  GoogleSignInHelper googleSignInHelper;
  private ImageView facebookLoginIcon;
  private ImageView googleLoginIcon;
  private String tempEmail;
  /**
   * Becomes 1 after a successful email registration, so pressing register again logs in to that
   * account instead of registering the same email twice.
   */
  private int emailRegisterStep = 0;
  private String openId;
  private String nickname;
  /**
   * Type code of the login in progress: 4 for email, 6 for Google, else
   * AccountUtil.shareMediaToCode. The result handlers read it to tell a direct email login from
   * the guest step of a third-party flow.
   */
  private int loginType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    Utils.initWeixinShare();
    // initViews must run first, because initData writes into the input views and switches tabs.
    initViews();
    initData();
  }

  public static void start(@NonNull Context context, @NonNull String tab) {
    Intent i = new Intent(context, LoginActivity.class);
    i.putExtra(PARAM_AIM_TAB, tab);
    context.startActivity(i);
  }


  private void initViews() {
    progressDialog = new AppMessage();
    // True when the "first_start" preference equals 1; the new-user dialog then always takes the
    // VIP style and no ad is loaded.
    firstStart = Utils.getIntPreference(this, "first_start", 0) == 1;
    forgetPasswordText = findViewById(R.id.login_forget);
    loginSubmitButton = findViewById(R.id.id_btn_login_submit);
    loginTabView = findViewById(R.id.id_ll_select_login);
    registerTabView = findViewById(R.id.id_ll_select_register);
    loginTabFlag = findViewById(R.id.id_iv_flag_login);
    registerTabFlag = findViewById(R.id.id_iv_flag_register);
    loginLayout = findViewById(R.id.id_login_layout);
    loginEmailInput = findViewById(R.id.id_et_login_email);
    loginPwdInput = findViewById(R.id.id_et_login_pwd);
    qqLoginIcon = findViewById(R.id.id_qq_login);
    wechatLoginIcon = findViewById(R.id.id_wechat_login);
    facebookLoginIcon = findViewById(R.id.id_facebook_login);
    googleLoginIcon = findViewById(R.id.id_google_login);
    closeButton = findViewById(R.id.id_cancel_login_x);

    Utils.maskPassword(loginPwdInput);

    // 注册布局
    registerLayout = findViewById(R.id.id_layout_register);
    registerEmailInput = findViewById(R.id.id_et_register_email);
    registerPwdInput = findViewById(R.id.id_et_register_pwd);
    registerSubmitButton = findViewById(R.id.id_btn_register_submit);
    registerIcon = findViewById(R.id.id_iv_welcome_guide);

    Utils.maskPassword(registerPwdInput);

    // 监听输入框
    loginEmailInput.addTextChangedListener(this);
    loginPwdInput.addTextChangedListener(this);

    registerEmailInput.addTextChangedListener(registerInputWatcher);
    registerPwdInput.addTextChangedListener(registerInputWatcher);

    // 绑定监听事件
    registerSubmitButton.setOnClickListener(this);
    // Both submit buttons start unclickable with the pressed-style background; only the text
    // watchers enable them.
    registerSubmitButton.setClickable(false);
    loginTabView.setOnClickListener(this);
    registerTabView.setOnClickListener(this);

    forgetPasswordText.setOnClickListener(this);
    loginSubmitButton.setOnClickListener(this);
    loginSubmitButton.setClickable(false);
    qqLoginIcon.setOnClickListener(this);
    wechatLoginIcon.setOnClickListener(this);
    facebookLoginIcon.setOnClickListener(this);
    googleLoginIcon.setOnClickListener(this);
    closeButton.setOnClickListener(this);

    // 设置背景
    loginSubmitButton.setBackgroundResource(R.drawable.shape_round_coner_green_pressed);
    registerSubmitButton.setBackgroundResource(R.drawable.shape_round_coner_green_pressed);

    nativeAds = new NativeAds(LoginActivity.this, AdUnitIds.getNativeAdIds(), 185, 280);
    // The listener only reports ad requests and responses; the dialog decides on readiness by
    // polling isReady.
    nativeAds.setListener(nativeAdsListener);

    // The status bar is made translucent in onContentChanged, so content draws beneath it; the
    // close button's top margin adds the status bar height to 11 dp to stay clear of it.
    int normalStatusBarHeight = DeviceUtil.getStatusBarHeight(getApplication());
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
    params.setMargins(DeviceUtil.dpToPx(this, 15.0F), normalStatusBarHeight + DeviceUtil.dpToPx(this, 11.0F), 0, 0);
  }

  @Override
  public void onContentChanged() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      StatusBarUtil.setTranslucentForImageView(this, 0, null);
    }
  }
  private void initData() {
    String savedUserName = UserSession.getInstance().getSavedUserName(getApplicationContext());
    Logger.logError(logTag, savedUserName);
    // 只预填邮箱：密码不存可读回的副本
    if (savedUserName != null && !Utils.isSpeedInAccount(savedUserName)) {
      loginEmailInput.setText(savedUserName);
    }
    // Optional deep-link target; when present the user is told a login is needed, and
    // openPushPoint navigates there after success.
    pushPoint = getIntent().getStringExtra("point");
    if (!TextUtils.isEmpty(pushPoint)) {
      ToastUtil.show(getApplicationContext(), getString(R.string.push_need_login));
    }
    String aimTab = getIntent().getStringExtra(PARAM_AIM_TAB);
    if (!TextUtils.isEmpty(aimTab)) {
      if (TAB_LOGIN.equals(aimTab)) {
        showLoginTab();
      } else if (TAB_REGISTER.equals(aimTab)) {
        showRegisterTab();
      }
    }

    googleSignInHelper = new GoogleSignInHelper(this);
    // QQ and WeChat icons are hidden, so only Facebook, Google and email are reachable, though
    // their click cases remain.
    wechatLoginIcon.setVisibility(View.GONE);
    qqLoginIcon.setVisibility(View.GONE);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.id_cancel_login_x:
        finish();
        break;
      case R.id.id_ll_select_login:
        showLoginTab();
        break;
      case R.id.id_ll_select_register:
        showRegisterTab();
        break;
      case R.id.login_forget:
        startActivity(new Intent(this, InputVerifyCodeActivity.class));
        break;
      case R.id.id_btn_login_submit:
        // The watcher only requires a non-empty email, so the address format is validated here at
        // submit time.
        if (!Utils.isValidEmail(loginEmail)) {
          ToastUtil.show(getApplicationContext(), R.string.user_regist_input_valid_email);
          break;
        }
        loginSubmitButton.setClickable(false);
        // Set before requesting so the result handler treats an arg1 4 success as a finished email
        // login, not as a guest step.
        loginType = 4;
        if (currentTab == 0) {
          requestLogin(loginEmail, "", loginPassword, 4);
        }
        break;
      case R.id.id_qq_login:
        authThirdParty(SHARE_MEDIA.QQ);
        break;
      case R.id.id_wechat_login:
        authThirdParty(SHARE_MEDIA.WEIXIN);
        break;
      case  R.id.id_google_login :
        authThirdParty(SHARE_MEDIA.GOOGLEPLUS);
        break;
      case R.id.id_facebook_login:
        authThirdParty(SHARE_MEDIA.FACEBOOK);
        break;
      case R.id.id_btn_register_submit:
        if (!Utils.isValidEmail(registerEmail)) {
          ToastUtil.show(getApplicationContext(), R.string.user_regist_input_valid_email);
          break;
        }
        loginType = 4;
        // After a registration already succeeded, the submit becomes a login.
        if (emailRegisterStep == 1) {
          requestLogin(registerEmail, "", registerPassword, 4);
        } else {
          // This path shows its own progress because requestRegister, unlike requestLogin, does
          // not.
          progressDialog.showProgress(LoginActivity.this, getString(R.string.common_loading));
          requestRegister(registerEmail, registerPassword);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Does nothing when the login tab is already active, so repeated taps don't re-toggle views.
   */
  private void showLoginTab() {
    if(currentTab == 1){
      registerLayout.setVisibility(View.GONE);
      loginLayout.setVisibility(View.VISIBLE);
      currentTab =0;
      loginTabFlag.setVisibility(View.VISIBLE);
      registerTabFlag.setVisibility(View.INVISIBLE);
      forgetPasswordText.setVisibility(View.VISIBLE);}
  }

  private void showRegisterTab() {
    if (currentTab ==0){
      registerLayout.setVisibility(View.VISIBLE);
      loginLayout.setVisibility(View.GONE);
      currentTab = 1;
      registerTabFlag.setVisibility(View.VISIBLE);
      loginTabFlag.setVisibility(View.INVISIBLE);
      forgetPasswordText.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * For third-party logins the first argument is the openId and the password is empty. A failure
   * to show the progress dialog is swallowed so the request still goes out, and ServerApi delivers
   * the result to loginResultHandler.
   */
  private void requestLogin(String email, String smsCode, String password, int type) {
    try {
      if (progressDialog == null) {
        progressDialog = new AppMessage();
      }
      progressDialog.showProgress(this, getString(R.string.common_loading));
    } catch (Exception e) {

    }
    new ServerApi().login(LoginActivity.this, email, password, type, loginResultHandler);
  }

  /**
   * Runs the message fetch on a ThreadUtil worker so the network call stays off the main thread.
   */
  public void fetchMessagesAsync() {
    ThreadUtil.execute(new Runnable() {
      @Override
      public void run() {
        new ServerApi().fetchMessages(getApplicationContext());
      }
    });
  }

  /**
   * Stores the email and password of whichever tab is active; callers invoke it only for
   * email-type logins.
   */
  private void saveCredentials() {
    if (currentTab == 0) {
      UserSession.getInstance().setSavedUserName(getApplicationContext(), loginEmail);
      UserSession.getInstance().setSavedPassword(getApplicationContext(), loginPassword);
    } else if (currentTab == 1) {
      UserSession.getInstance().setSavedUserName(getApplicationContext(), registerEmail);
      UserSession.getInstance().setSavedPassword(getApplicationContext(), registerPassword);
    }
  }

  /**
   * Handles message 119. It saves credentials for email logins, binds the account for third-party
   * guest logins, and otherwise shows the VIP dialog at once or first loads an ad.
   */
  private void handleAdOrVipFlow(int resultType) {
    if (resultType == 4 && loginType == 4) {
      saveCredentials();
    }
    if (resultType == 4 && loginType != 4) {
        bindThirdPartyAccount();
    } else {
        if(UserSession.getInstance().isVip(getApplicationContext()) || firstStart){
            showNewUserDialog(true, "vip");
            return;
        }

        // The ad load timeout and the delayed message 100 both use 3000 ms; when the message
        // arrives, showAdOrVipDialog falls back to the VIP style if no ad is ready.
        nativeAds.load(3000L);
        loginResultHandler.sendEmptyMessageDelayed(100, 3000L);
    }
  }

  /**
   * Shared success side effects: toast, share-data request and analytics user id, taken from the
   * session the login just stored.
   */
  private void onLoginSuccess() {
    ToastUtil.show(getApplicationContext(), getString(R.string.user_login_success));
    new ServerApi().requestShareData(getApplicationContext());
    AnalyticsUtil.onLoginSuccess(getApplicationContext());
    AnalyticsUtil.setUserId(this, UserSession.getInstance().getUserId(this));
  }

  /**
   * Receives binding and bound-list results: 1 means the third-party bind succeeded, 4097 a
   * network failure, 4098 a failed bind with server text, and 8193 comes from checkBoundAccounts,
   * with arg1 1 when an email account is bound.
   */
  private Handler bindResultHandler = new Handler(new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      progressDialog.cancelProgress();
      switch (msg.what) {
        case 1: {// 第三方登陆
          // The guest address and its derived password are passed so BindEmailAty can replace the
          // guest email; the result returns through REQUEST_CODE_BIND_EMAIL.
          Intent intent = new Intent(LoginActivity.this, BindEmailAty.class);
          intent.putExtra("bind_from_position", 1);
          intent.putExtra("origin_mail", tempEmail);
          intent.putExtra("origin_pwd", AccountUtil.getGuestPassword(getApplicationContext(), tempEmail));
          startActivityForResult(intent, REQUEST_CODE_BIND_EMAIL);
          AnalyticsUtil.onRegister(getApplicationContext());
          break;
        }
        case 4097:
          ToastUtil.show(getApplicationContext(), R.string.common_bad_net);
          break;
        case 4098:
          ToastUtil.show(getApplicationContext(), (String) msg.obj);
          break;
        case 8193:
          // The user name was just set from the bound list; if it still passes the guest-address
          // test, BindEmailAty is opened without awaiting a result and the login screen closes.
          if (msg.arg1 == 1) {
            String email = UserSession.getInstance().getUserName(getApplicationContext());
            if (email != null && Utils.isSpeedInAccount(email)) {
              Intent intent = new Intent(LoginActivity.this, BindEmailAty.class);
              intent.putExtra("bind_from_position", 1);
              intent.putExtra("origin_mail", UserSession.getInstance().getUserName(getApplicationContext()));
              intent.putExtra("origin_pwd", AccountUtil.getGuestPassword(getApplicationContext(), email));
              startActivity(intent);
            }
            finish();
          } else {
            openPushPoint();
            setResult(Activity.RESULT_OK);
            finish();
          }
          break;
        default:
          ToastUtil.show(getApplicationContext(), (String) msg.obj);
          break;
      }
      return true;
    }
  });
  private ImageView registerIcon;

  private boolean firstStart;

  /**
   * Fetches the bound-account list on a worker thread and posts 8193 to bindResultHandler. The
   * progress dialog stays up until that handler cancels it.
   */
  private void checkBoundAccounts() {
    try {
      progressDialog.showProgress(this, getString(R.string.common_loading));
    } catch (Exception e) {
    }
    //校验邮箱 请求另起线程
    ThreadUtil.execute(new Runnable() {
      @Override
      public void run() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
        params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
        params.put("lang", Utils.getLanguageCode(getApplicationContext()));

        ServiceData ret = new ServerApi().requestService(getApplicationContext(), ServicePath.UrlTypeEnum.BoundList, params);
        Message message = bindResultHandler.obtainMessage();
        message.what = 8193;
        message.arg1 = 0;
        if (ret != null && ret.getStatus() == 1 && ret.getFields() != null
            && ret.getFields().getBound() != null && ret.getFields().getBound().size() > 0) {
          for (Bound bound : ret.getFields().getBound()) {
            if (bound.getLoginType() == 4 && !TextUtils.isEmpty(bound.getAccount())) {
              UserSession.getInstance().setUserName(getApplicationContext(), bound.getAccount());
              message.arg1 = 1;
              break;
            }
          }
        }
        bindResultHandler.sendMessage(message);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.logError(logTag, "resultcode:" + resultCode + "requestCode:" + requestCode);
    // Forwarded so UMShareAPI can complete its own authorization and call thirdPartyAuthListener.
    UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK && requestCode == 0) {
      setResult(Activity.RESULT_OK);
      finish();
    }

    // Google sign-in returns here rather than through a listener; a successful account with a
    // non-empty id logs in with that id as openId and type 6.
    if (requestCode == GoogleSignInHelper.RC_SIGN_IN) {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      Logger.logError(logTag, "google result:" + result);
      if (result != null && result.isSuccess()) {
        Logger.logError(logTag, "handleSignInResult-->success");
        GoogleSignInAccount account = result.getSignInAccount();
        if (account != null) {
          Logger.logError(logTag, "用户名:" + account.getDisplayName() + ",用户email:" + account.getEmail() + ",用户头像:" + account.getPhotoUrl()
              + ",用户Id:" + account.getId());
          loginType = 6;
          if (!TextUtils.isEmpty(account.getId())) {
            openId = account.getId();
            nickname = account.getDisplayName();
            requestLogin(account.getId(), account.getDisplayName(), "", loginType);
          }
        }
      } else {
        Logger.logError(logTag, "google Login status:" + (result == null ? null : result.getStatus()));
      }
    }

    // needAdAfterResult marks the new-user path: it shows the VIP dialog for VIP or first-start
    // users, otherwise an ad dialog if an ad is ready. Any other return from binding just closes
    // the screen.
    if (requestCode == REQUEST_CODE_BIND_EMAIL) {
      if (needAdAfterResult) {
        if(UserSession.getInstance().isVip(this) || firstStart){
          showNewUserDialog(true, "vip");
        }else {
          showAdOrVipDialog();
        }
      }else {
        finish();
      }
    }
  }

  /**
   * Falls back to the VIP style whenever the ad is missing, not ready or has no source platform.
   */
  private void showAdOrVipDialog() {
    if (nativeAds != null && nativeAds.isReady() && nativeAds.getLoadFrom() != null) {
      showNewUserDialog(false, nativeAds.getLoadFrom().toString());
    }else {
      showNewUserDialog(true, "vip");
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The native ad is resumed and paused with the activity and destroyed in onDestroy.
    if (nativeAds != null) {
      nativeAds.resume();
    }
    if (!hasResumed) {
      ignoreHandler.sendEmptyMessageDelayed(4097, 100L);
      hasResumed = true;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (nativeAds != null) {
      nativeAds.pause();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (nativeAds != null) {
      nativeAds.destroy();
    }
  }


  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  /**
   * Login-tab rule, the same as the register watcher: a non-empty email and a trimmed 6 to 50
   * character password. A 51-character password disables the button.
   */
  @Override
  public void afterTextChanged(Editable s) {
    loginPassword = loginPwdInput.getText().toString().trim();
    loginEmail = loginEmailInput.getText().toString().trim();
    if ((loginEmail.length() >= 1) && (loginPassword.length() >= 6 && loginPassword.length() <= 50)) {
      loginSubmitButton.setBackgroundResource(R.drawable.selector_login_round_corner);
      loginSubmitButton.setClickable(true);
    } else {
      loginSubmitButton.setBackgroundResource(R.drawable.shape_round_coner_green_pressed);
      loginSubmitButton.setClickable(false);
    }
  }

  private void openPushPoint() {
    if (!TextUtils.isEmpty(pushPoint)) {
      DeepLinkRouter.navigateToUrl(this, pushPoint);
    }
  }

  /**
   * UMShareAPI handles QQ, WeChat and Facebook and reports to thirdPartyAuthListener; Google goes
   * through GoogleSignInHelper and returns in onActivityResult. Other media do nothing.
   */
  private void authThirdParty(SHARE_MEDIA type) {
    if (type == SHARE_MEDIA.QQ || type == SHARE_MEDIA.WEIXIN || type == SHARE_MEDIA.FACEBOOK ) {
      UMShareAPI.get(this).getPlatformInfo(LoginActivity.this, type, thirdPartyAuthListener);
    }else if (type == SHARE_MEDIA.GOOGLEPLUS){
      googleSignInHelper.signIn();
    }
  }

  private UMAuthListener thirdPartyAuthListener = new UMAuthListener() {
    @Override
    public void onStart(SHARE_MEDIA share_media) {
      Logger.logError(logTag, "----------三方平台 " + share_media + "开始授权----------");
      progressDialog.showProgress(LoginActivity.this, getString(R.string.common_loading));
    }

    @Override
    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> info) {
      Logger.logError(logTag, "----------三方平台 " + share_media + "授权成功----------");
      // sdk授权返回的数据是map<<String,String>>形式
      Logger.logError(logTag, "认证返回：" + info.keySet());
      progressDialog.cancelProgress();
      String nickName = info.get("name");
      String uid;
      // QQ and WeChat put the account id under "openid"; Facebook and the others use "uid".
      if (share_media == SHARE_MEDIA.QQ || share_media == SHARE_MEDIA.WEIXIN) {
        uid = info.get("openid");
      } else {
        uid = info.get("uid");
      }

      Logger.logError(logTag, "id" + uid + "nickName" + nickName);
      if (!TextUtils.isEmpty(uid)) {
        if (share_media == SHARE_MEDIA.SINA) {

        } else {
          if (share_media == SHARE_MEDIA.QQ) {
          }
        }
        Logger.logError(logTag, "三方平台" + share_media + "获取到的 uid === " + uid + " nickName === " + nickName);
        // openId and nickname are kept for bindThirdPartyAccount, which runs later if the guest
        // fallback is needed.
        openId = uid;
        nickname = nickName;
        loginType = AccountUtil.shareMediaToCode(share_media);
        requestLogin(uid, nickName, "", loginType);
      }
    }

    @Override
    public void onError(final SHARE_MEDIA share_media, int i, final Throwable throwable) {
      progressDialog.cancelProgress();
      Logger.logError(logTag, "----------三方平台 " + share_media + " 授权错误 code = " + i + " 错误 = " + throwable + "----------");
      // The toast is posted to the UI thread; only a WeChat error whose message contains "2008"
      // produces one, and other errors just close the progress dialog.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (share_media == SHARE_MEDIA.WEIXIN
                  && throwable != null
                  && throwable.getMessage() != null
                  && throwable.getMessage().contains("2008")) {
            ToastUtil.show(getApplicationContext(),getString(R.string.user_auth_err_we_chat));
          }
        }
      });
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media, int i) {
      progressDialog.cancelProgress();
      Logger.logError(logTag, "----------三方平台 " + share_media + " code = " + i + " 用户授权取消----------");
    }
  };

  /**
   * Guest fallback for a rejected third-party login. A cached guest address is reused with its
   * derived password; otherwise a new address is generated and registered, and
   * registerResultHandler logs in to it.
   */
  private void loginWithTempEmail() {
    // 如果缓存邮箱存在 则直接用缓存登陆
    String email = Utils.getStringPreference(getApplicationContext(), "temp_user_e_mail", "");
    if (email != null && Utils.isSpeedInAccount(email)) {
      tempEmail = email;
      requestLogin(tempEmail, "", AccountUtil.getGuestPassword(getApplicationContext(), tempEmail), 4);
    } else {
      // 如果缓存中的邮箱不对 则需要清空
      Utils.setStringPreference(getApplicationContext(), "temp_user_e_mail", "");

      tempEmail = "user-" + openId + TimeUtils.formatCurrentTimestamp() + "-guest@mail.example";
      requestRegister(tempEmail, AccountUtil.getGuestPassword(getApplicationContext(), tempEmail));
    }
  }

  /**
   * The parameter named openId carries the email address. The server status becomes msg.what, and
   * a null response maps to 256, the network-failure case.
   */
  private void requestRegister(final String openId, final String password) {
    ThreadUtil.execute(new Runnable() {
      @Override
      public void run() {
        Map<String, Object> params = new HashMap<>();
        params.put("openId", openId);
        params.put("password", password);
        params.put("smsCode", "");
        params.put("loginType", "4");
        params.put("time", TimeUtils.formatCurrentTimestamp());
        params.put("lang", Utils.getLanguageCode(getApplicationContext()));

        ServiceData ret = new ServerApi().requestWithState(getApplicationContext(), ServicePath.UrlTypeEnum.Register, params, "用户注册");
        Logger.logError(logTag, "注册接口返回的数据" + ret);

        Message message = registerResultHandler.obtainMessage();

        if (ret != null) {
          message.what = ret.getStatus();
          message.obj = ret.getMsg();
        } else {
          message.what = 256;
        }

        registerResultHandler.sendMessage(message);
      }
    });
  }

  private Handler registerResultHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          // loginType splits the outcome: 4 means the user registered on the register tab, while
          // 2, 5, 6 and 7 mean a guest account was just created for a third-party login.
          if (loginType == 4) {
            emailRegisterStep = 1;
            requestLogin(registerEmail, "", registerPassword, loginType);
            AnalyticsUtil.onRegister(getApplicationContext());
          } else if (loginType == 2 || loginType == 5
              || loginType == 6 ||loginType == 7) {
            //  非手机号登陆 需要补充一个邮箱 跳绑定邮箱界面
            Utils.setStringPreference(getApplicationContext(), "temp_user_e_mail", tempEmail);
            requestLogin(tempEmail, "", AccountUtil.getGuestPassword(getApplicationContext(), tempEmail), 4);
          }
          break;

        case 256:
          if (progressDialog != null) {
            progressDialog.cancelProgress();
          }
          registerSubmitButton.setClickable(true);
          ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_net));
          break;
        default:
          if (progressDialog != null) {
            progressDialog.cancelProgress();
          }
          registerSubmitButton.setClickable(true);
          String info = (String) msg.obj;
          if (!TextUtils.isEmpty(info)) {
            ToastUtil.show(getApplicationContext(), info);
          } else {
            ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_server));
          }
          break;
      }
      return true;
    }
  });

  private NativeAdsListener nativeAdsListener = new NativeAdsListener() {
    @Override
    public void onOneStartLoad(String platform, String placementId, int timeoutLimit) {
      Logger.logError(logTag, "onOneStartLoad onpalt:" + platform + ",placement:" + placementId);
        reportAdRequest(platform, placementId, timeoutLimit);
    }

    @Override
    public void onShowSuccess(String platform, String placementId) {
      Logger.logError(logTag, "onShowSuccess,platform:" + platform + ",placement:" + placementId);
    }

    @Override
    public void onLoadSuccess(String platform, String placementId) {
        reportAdResponse(platform, placementId, "Success");
    }

    @Override
    public void onClick(String platform) {

    }

    @Override
    public void onClose(String platform) {

    }

    @Override
    public void onLoadFail(String platform, String placementId, AdError err) {
    }

    @Override
    public void onOneLoadFial(String platform, String placementId, AdError err) {
        reportAdResponse(platform, placementId, String.valueOf(err.getCode()));
        Logger.logWarning(logTag, "原生广告 onLoadFail Code === " + err.getCode() + " Msg === " + err.getMessage());
    }
  };

  /**
   * Binds the pending third-party openId and type to the guest session now logged in. Params are
   * read on the calling thread while the session is still valid.
   */
  private void bindThirdPartyAccount() {
    final Map<String, Object> params = new HashMap<>();
    params.put("openId", openId);
    params.put("loginType", loginType);
    params.put("nickname", nickname);
    params.put("userId", UserSession.getInstance().getUserId(getApplication()));
    params.put("token", UserSession.getInstance().getToken(getApplicationContext()));

    // 绑定账号 请求另起线程
    ThreadUtil.execute(new Runnable() {
      @Override
      public void run() {
        Message message = bindResultHandler.obtainMessage();
        // Up to three attempts with no pause between them; the first status 1 stops the loop.
        int retryTime = 3;
        ServiceData ret = null;
        for (int i = 0; i < retryTime; i++) {
          ret = new ServerApi().requestService(getApplicationContext(), ServicePath.UrlTypeEnum.BindAccount, params);
          if (ret != null && ret.getStatus() == 1) {
            message.what = 1;
            break;
          }
        }

        // On success the cached guest address is cleared. When an ad is owed, its load starts and
        // the result is delayed 2500 ms so the ad can become ready before BindEmailAty opens.
        if (message.what == 1) {
          Utils.setStringPreference(getApplicationContext(), "temp_user_e_mail", "");
          if (needAdAfterResult) {
              nativeAds.load(3000L);
              bindResultHandler.sendMessageDelayed(message, 2500L);
          } else {
            bindResultHandler.sendMessage(message);
          }
        } else {

          // On failure the guest session is logged out and its address re-cached, so the next
          // third-party attempt logs in to the same guest account.
          logout();
          Utils.setStringPreference(getApplicationContext(), "temp_user_e_mail", tempEmail);
          message.what = 4098;
          if (ret != null) {
            message.obj = ret.getMsg();
          }
          bindResultHandler.sendMessage(message);
        }
      }
    });
  }

  private void logout() {
    // Params are gathered before the worker clears login data, so the logout request still carries
    // the old user id and token.
    final Map<String, Object> params = new HashMap<>();
    params.put("userId", UserSession.getInstance().getUserId(LoginActivity.this));
    params.put("token", UserSession.getInstance().getToken(LoginActivity.this));
    params.put("lang", Utils.getLanguageCode(LoginActivity.this));

    ThreadUtil.execute(new Runnable() {
      @Override
      public void run() {
        AccountUtil.clearLoginData(getApplicationContext());
        new ServerApi().requestService(getApplicationContext(), ServicePath.UrlTypeEnum.Logout, params);
      }
    });
  }
}
