/*
 * Email registration screen that reuses the login layout. A text watcher enables submit only when
 * the input lengths are acceptable. Submit checks the email, blocks the screen with showLoading,
 * then registers on a worker thread, or goes straight to login if registration already succeeded.
 * The worker posts its outcome to requestHandler on the main thread, and status 1 starts a login
 * through ServerApi.login. That login reports to resultHandler, which clears the loading state
 * and, on success, syncs session data, saves credentials and finishes with RESULT_OK.
 */
package cc.dorledex.major.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AnalyticsUtil;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.OrderActionUtil;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.WindowUtils;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.ui.WebActivity;
import cc.dorledex.major.view.StatusBarUtil;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailEdit, passwordEdit;
    /**
     * Trimmed copies that inputWatcher refreshes on every edit; requestHandler uses these, not the
     * values submit read, for the follow-up login.
     */
    private String email, password;
    private ScrollView scrollView;
    private View accountWrap, emailWrap, submitButton;
    private LottieAnimationView progressView;
    private TextView confirmText;
    private View statusBarView;
    /**
     * 0 until a registration returns status 1, then 1, so a later submit only retries the login
     * instead of registering the same email again.
     */
    private int registerStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register_a);
        initViews();
    }

    @Override
    public void onContentChanged() {
        // onContentChanged runs after setContentView attaches the layout, so the status bar color
        // is set once the views exist.
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.cl372750), 0);
    }

    private void initViews() {
        statusBarView = findViewById(R.id.id_register_status_bar);
        ImageView backView = findViewById(R.id.actionbar_title_back);
        backView.setBackground(ContextCompat.getDrawable(this, R.drawable.back_white));
        findViewById(R.id.actionbar_title).setVisibility(View.GONE);
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        TextView loginView = findViewById(R.id.actionbar_right_btn);
        loginView.setTextColor(ContextCompat.getColor(this, R.color.white));
        loginView.setText(R.string.main_guide_login);
        loginView.setOnClickListener(this);
        // The shared login layout is switched to register mode by hiding forgot-password and
        // showing the agreement links.
        findViewById(R.id.id_tv_forget_pwd).setVisibility(View.GONE);
        findViewById(R.id.id_ll_reg_agreement).setVisibility(View.VISIBLE);
        findViewById(R.id.id_terms_service).setOnClickListener(this);
        findViewById(R.id.id_privacy_policy).setOnClickListener(this);
        emailWrap = findViewById(R.id.id_email_wrap);
        emailEdit = findViewById(R.id.id_et_login_email);
        passwordEdit = findViewById(R.id.id_et_login_pwd);
        emailEdit.addTextChangedListener(inputWatcher);
        passwordEdit.addTextChangedListener(inputWatcher);
        confirmText = findViewById(R.id.id_tv_account_confirm);
        progressView = findViewById(R.id.id_sub_progress);
        confirmText.setText(R.string.main_guide_register);
        submitButton = findViewById(R.id.id_btn_login_submit);
        submitButton.setOnClickListener(this);
        // This must come after setOnClickListener, which makes the view clickable again. The
        // button stays disabled until inputWatcher sees input of valid length.
        submitButton.setClickable(false);
        submitButton.setBackgroundResource(R.drawable.shape_btn_account_clicked);
        scrollView = findViewById(R.id.id_scroll_view);
        accountWrap = findViewById(R.id.id_account_wrap);
        // Runs on every layout pass and uses the visible window height to tell whether the soft
        // keyboard is showing.
        accountWrap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                accountWrap.getWindowVisibleDisplayFrame(r);
                final int screenHeight = accountWrap.getRootView().getHeight();
                // Example: a root of 2000 px with a visible bottom of 1200 gives 800 px, which is
                // over 15% (300 px), so the keyboard counts as up. A bottom of 1900 gives 100 px,
                // which counts as down.
                final int keypadHeight = screenHeight - r.bottom;
                Logger.logError(logTag, "keypadHeight = " + keypadHeight);
                // The 15% threshold lets small gaps such as a navigation bar count as keyboard
                // down.
                if (keypadHeight > screenHeight * 0.15) {
                    scrollToKeyboard(true);
                } else {
                    scrollToKeyboard(false);
                }
            }
        });
    }

    /**
     * On API 19 and above it makes the status bar translucent and sizes the placeholder view to
     * the status bar height, so content starts below the bar.
     */
    protected void setStatusBarTranslucent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            params.height = DeviceUtil.getStatusBarHeight(this);
        }
    }

    /**
     * Scrolls only when the keyboard appears; hiding it leaves the scroll position where it is.
     */
    private void scrollToKeyboard(final boolean isKeyboardUp) {
        if (isKeyboardUp) {
            // Puts the top of the email block at the top of the visible scroll area, keeping the
            // inputs above the keyboard.
            scrollView.smoothScrollTo(0, emailWrap.getTop());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.id_btn_login_submit:
                submit();
                break;
            case R.id.id_terms_service:
                WebActivity.start(this, "", "http://www.transit.example/termsofservices.html");
                break;
            case R.id.id_privacy_policy:
                WebActivity.start(this, "", "http://www.transit.example/privacypolicy.html");
                break;
            case R.id.actionbar_right_btn:
                Intent intent = new Intent(RegisterActivity.this, LogInActivity.class);
                // CLEAR_TOP reuses a LogInActivity already in the task and finishes the screens
                // above it; this screen also finishes itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Reads the fields directly. An invalid email only shows a toast, and nothing is sent.
     */
    private void submit() {
        String email = emailEdit.getText().toString().trim();
        String pwd = passwordEdit.getText().toString().trim();
        if (!Utils.isValidEmail(email)) {
            // 请输入有效的邮箱地址.
            ToastUtil.show(getApplicationContext(), R.string.user_regist_input_valid_email);
        } else {
            showLoading(true);
            // Once registration has succeeded, a repeat submit, for example after a failed login,
            // skips the register call.
            if (registerStep == 1) {
                requestLogin(email, "", pwd, 4);
            } else {
                registerAccount(email, pwd);
            }
        }
    }

    /**
     * The email is sent as openId. The network call runs on a ThreadUtil worker, and its outcome
     * is turned into a Message for requestHandler.
     */
    private void registerAccount(final String openId, final String pwd) {
        ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {
                Map<String, Object> param = new HashMap<>(6);
                param.put("openId", openId);
                param.put("password", pwd);
                param.put("smsCode", "");
                param.put("loginType", "4");
                param.put("time", TimeUtils.formatCurrentTimestamp());
                param.put("lang", Utils.getLanguageCode(getApplicationContext()));
                ServerApi client = new ServerApi();
                ServiceData serviceData = client.requestWithState(getApplicationContext(),
                        ServicePath.UrlTypeEnum.Register, param, "用户注册");
                Logger.logError(logTag, "注册接口返回的数据" + serviceData);
                Message message = requestHandler.obtainMessage();
                if (serviceData != null) {
                    message.what = serviceData.getStatus();
                    message.obj = serviceData.getMsg();
                } else {
                    // 256 marks a request that gave no response; requestHandler shows it as a
                    // network error.
                    message.what = 256;
                }
                // requestHandler was created on the main thread, so the reply is handled there and
                // may touch views.
                requestHandler.sendMessage(message);
            }
        });
    }

    private Handler requestHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Loading stays on through the login; resultHandler is the one that turns it
                    // off.
                    showLoading(true);
                    registerStep = 1;
                    // Uses the email and password fields that inputWatcher keeps, with login type
                    // 4, the same as the registration's loginType.
                    requestLogin(email, "", password, 4);
                    AnalyticsUtil.onRegister(getApplicationContext());
                    break;
                case 256:
                    showLoading(false);
                    submitButton.setClickable(true);
                    ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_net));
                    break;
                default:
                    showLoading(false);
                    submitButton.setClickable(true);
                    // msg.obj holds the server's message; an empty message falls back to a generic
                    // server error.
                    String message = (String) msg.obj;
                    if (!TextUtils.isEmpty(message)) {
                        ToastUtil.show(getApplicationContext(), message);
                    } else {
                        ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_server));
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * smsCode is not passed on. ServerApi.login reports its result to resultHandler.
     */
    private void requestLogin(String openId, String smsCode, String password,
                              int loginType) {
        ServerApi api = new ServerApi();
        api.login(this, openId, password, loginType, resultHandler);
    }

    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            email = emailEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            // Example: a password of "12345" (5 characters) keeps submit disabled, and "123456"
            // enables it as long as the email has at least 2 characters.
            if (email.length() <= 1 || password.length() < 6) {
                submitButton.setClickable(false);
                submitButton.setBackgroundResource(R.drawable.shape_btn_account_clicked);
            } else {
                submitButton.setClickable(true);
                submitButton.setBackgroundResource(R.drawable.shape_btn_account);
            }
        }
    };
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every result clears loading first, which lifts the touch block that submit set.
            showLoading(false);
            String message = null;
            Logger.logInfo(logTag, "msg what === " + msg.what);
            switch (msg.what) {
                case 1:
                    onLoginSuccess();
                    // Credentials are saved only when msg.arg1 is 4.
                    if (msg.arg1 == 4) {
                        saveCredentials();
                    }
                    // RESULT_OK tells the screen that started this one that the user is now logged
                    // in.
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case -1:
                    // A -1 result shows a message only when arg1 is 4; otherwise it is dropped
                    // with no feedback.
                    if (msg.arg1 == 4) {
                        message = (String) msg.obj;
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtil.show(getApplicationContext(), message);
                        } else {
                            ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_server));
                        }
                    }
                    break;
                case 256:
                    ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_net));
                    break;
                // 100 and 119 only clear the loading state and show nothing.
                case 100:
                case 119:
                    break;
                default:
                    // Any other status shows msg.obj as it is.
                    ToastUtil.show(RegisterActivity.this, (String) msg.obj);
                    break;
            }

            return true;
        }
    });

    /**
     * Runs after a successful login: it fetches share data, records analytics with the user id
     * read from UserSession, and syncs orders.
     */
    private void onLoginSuccess() {
        ToastUtil.show(getApplicationContext(), getString(R.string.user_login_success));
        ServerApi api = new ServerApi();
        api.requestShareData(getApplicationContext());
        AnalyticsUtil.onLoginSuccess(getApplicationContext());
        AnalyticsUtil.setUserId(getApplicationContext(), UserSession.getInstance().getUserId(getApplicationContext()));
        OrderActionUtil.syncOrders(getApplicationContext());
    }

    /**
     * Reads the edit texts again rather than the watcher fields; both hold trimmed text.
     */
    private void saveCredentials() {
        UserSession.getInstance().setSavedUserName(getApplicationContext(), emailEdit.getText().toString().trim());
        UserSession.getInstance().setSavedPassword(getApplicationContext(), passwordEdit.getText().toString().trim());
    }

    /**
     * Every showLoading(true) needs a later showLoading(false), or window touches stay disabled.
     * During loading the spinner replaces the label and submit cannot be clicked.
     */
    private void showLoading(boolean show) {
        confirmText.setVisibility(show ? View.GONE : View.VISIBLE);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        submitButton.setClickable(!show);
        if (show) {
            WindowUtils.disableTouch(this);
        } else {
            WindowUtils.enableTouch(this);
        }
    }

}
