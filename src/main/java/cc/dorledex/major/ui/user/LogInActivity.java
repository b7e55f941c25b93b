/*
 * Shows the email-and-password sign-in screen. It prefills the last saved user name and enables
 * submit only once both fields are long enough. Submitting checks the email format, locks the
 * screen behind a progress animation and passes the credentials to ServerApi.login with
 * loginHandler as the callback. That handler unlocks the screen and either runs the post-login
 * work and finishes with RESULT_OK, or shows an error toast. A global layout listener scrolls the
 * form while the soft keyboard covers it, and a "point" extra from the launching intent is routed
 * through DeepLinkRouter after a successful login.
 */
package cc.dorledex.major.ui.user;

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
import cc.dorledex.major.common.util.DeepLinkRouter;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.OrderActionUtil;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.common.util.WindowUtils;
import cc.dorledex.major.view.StatusBarUtil;

import com.airbnb.lottie.LottieAnimationView;

/**
 * 登录主界面
 */
public class LogInActivity extends BaseActivity implements View.OnClickListener{

    private View statusBarView;
    private EditText emailInput, passwordInput;
    private View submitButton;
    private TextView confirmTextView;
    private LottieAnimationView progressView;
    private View accountWrap, emailWrap;
    private ScrollView scrollView;
    /**
     * inputWatcher refreshes these on every edit, and they feed only its enable check; submitLogin
     * and saveAccount read the fields again.
     */
    private String email, password;
    /**
     * The deep-link target taken from the launching intent's "point" extra. When it is non-empty,
     * a toast asks for login and the link is followed once login succeeds.
     */
    private String pushPoint;

    /**
     * Request code for the register screen; onActivityResult compares against it so a successful
     * registration also closes this screen.
     */
    private final int registerRequestCode = 257;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the slide-up enter animation applies to this launch;
        // finish() plays the matching slide-down exit.
        overridePendingTransition(R.anim.anim_aty_bottom_in, R.anim.anim_aty_no);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);
        // initViews must run before fillSavedAccount, because prefilling calls setText on
        // emailInput and that fires inputWatcher, which needs every view in place.
        initViews();
        fillSavedAccount();
    }

    @Override
    public void onContentChanged() {
        // onContentChanged runs once setContentView has installed the layout, so the status bar
        // colour is applied after the views exist.
        StatusBarUtil.setColor(LogInActivity.this, ContextCompat.getColor(this, R.color.cl372750), 0);
    }

    private void initViews(){

        statusBarView = findViewById(R.id.id_login_status_bar);

        ImageView img_back = findViewById(R.id.actionbar_title_back);
        // Reuses the shared action bar: the back button becomes a close icon, the title is hidden
        // and the right button becomes the register link.
        img_back.setBackground(ContextCompat.getDrawable(this, R.drawable.close_login));
        findViewById(R.id.actionbar_title).setVisibility(View.GONE);
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        TextView tv_register = findViewById(R.id.actionbar_right_btn);
        tv_register.setTextColor(ContextCompat.getColor(this, R.color.white));
        tv_register.setText(R.string.main_guide_register);
        tv_register.setOnClickListener(this);

        findViewById(R.id.id_ll_reg_agreement).setVisibility(View.GONE);
        TextView forgetPwd = findViewById(R.id.id_tv_forget_pwd);
        forgetPwd.setVisibility(View.VISIBLE);
        forgetPwd.setOnClickListener(this);

        emailWrap = findViewById(R.id.id_email_wrap);
        emailInput = findViewById(R.id.id_et_login_email);
        passwordInput = findViewById(R.id.id_et_login_pwd);
        emailInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);

        confirmTextView = findViewById(R.id.id_tv_account_confirm);
        progressView = findViewById(R.id.id_sub_progress);
        submitButton = findViewById(R.id.id_btn_login_submit);
        submitButton.setOnClickListener(this);
        // Submit starts disabled with the dimmed background, and inputWatcher is the only place
        // that enables it again.
        submitButton.setClickable(false);
        submitButton.setBackgroundResource(R.drawable.shape_btn_account_clicked);

        // 对输入法弹出时需要
        scrollView = findViewById(R.id.id_scroll_view);
        accountWrap = findViewById(R.id.id_account_wrap);
        // The listener stays registered for the life of the activity and re-checks on every layout
        // pass, so both opening and closing the keyboard trigger a scroll.
        accountWrap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect rect = new Rect();
                accountWrap.getWindowVisibleDisplayFrame(rect);

                int screenHeight = accountWrap.getRootView().getHeight();
                int keypadHeight = screenHeight - rect.bottom;

                Logger.logError(logTag, "keypadHeight = " + keypadHeight);

                // With a 2000 px root and a visible frame ending at 1200, keypadHeight is 800,
                // which is above the 300 px threshold (15%), so the form scrolls to the email
                // field. Small gaps such as a navigation bar stay under the threshold.
                if (keypadHeight > screenHeight * 0.15) {
                    scrollForKeyboard(true);
                } else {
                    scrollForKeyboard(false);
                }
            }
        });
    }

    protected void setStatusBarPadding() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
            layoutParams.height = DeviceUtil.getStatusBarHeight(this);
        }
    }

    private void fillSavedAccount(){

        // A missing extra gives null, which TextUtils.isEmpty treats as empty, so no toast is
        // shown and handlePushPoint does nothing later.
        pushPoint = getIntent().getStringExtra("point");

        if(!TextUtils.isEmpty(pushPoint)){
            ToastUtil.show(getApplicationContext(), getString(R.string.push_need_login));
        }

        String name = UserSession.getInstance().getSavedUserName(getApplicationContext());
        Logger.logError(logTag, name);

        // 只预填邮箱：密码不存可读回的副本
        if(name == null || Utils.isSpeedInAccount(name))
            return;

        // setText fires inputWatcher, which keeps submit disabled until a password of at least six
        // characters is typed.
        emailInput.setText(name);
    }

    private void scrollForKeyboard(final boolean isScroll) {
        if (isScroll)
            scrollView.smoothScrollTo(0, emailWrap.getTop());
        else
            scrollView.smoothScrollTo(0, 0);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.id_btn_login_submit:
                submitLogin();
                break;
            case R.id.actionbar_right_btn:{
                Logger.logError(logTag, "调到注册页");
                Intent intent = new Intent(LogInActivity.this, RegisterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, registerRequestCode);
            }
            break;
            case R.id.id_tv_forget_pwd:
                startActivity(new Intent(LogInActivity.this, InputVerifyCodeActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the register screen returns RESULT_OK, this screen closes too, so the user goes
        // straight back to where login was opened from.
        if(requestCode == registerRequestCode && RESULT_OK == resultCode){
            finish();
        }
    }

    private void submitLogin() {
        String name = emailInput.getText().toString().trim();
        String pwd = passwordInput.getText().toString().trim();

        // Only the email format is checked here; the password length was already gated by
        // inputWatcher before the button became clickable.
        if (!Utils.isValidEmail(name)) {
            // 提示合法的邮件格式
            ToastUtil.show(getApplicationContext(), R.string.user_regist_input_valid_email);
            return;
        }

        // These four locks are undone in loginHandler for any reply, so every request must deliver
        // a message or the screen stays locked and untouchable.
        submitButton.setClickable(false);
        confirmTextView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        WindowUtils.disableTouch(this);

        // Type 4 is the value loginHandler later compares with msg.arg1 to decide whether to save
        // the account and which failure toast to show.
        requestLogin(name, "", pwd, 4);
    }

    private void requestLogin(String name, String smsCode, String pwd, int type) {
        // A new ServerApi is created for each request, and the reply arrives through loginHandler.
        ServerApi serverApi = new ServerApi();
        serverApi.login(this, name, pwd, type, loginHandler);
    }

    /**
     * Runs the post-login side work: toast, share data request, analytics with the stored user id,
     * and order sync. It runs before saveAccount and before the screen finishes.
     */
    private void onLoginSuccess() {

        ToastUtil.show(getApplicationContext(), getString(R.string.user_login_success));

        ServerApi serverApi = new ServerApi();
        serverApi.requestShareData(getApplicationContext());

        AnalyticsUtil.onLoginSuccess(getApplicationContext());
        AnalyticsUtil.setUserId(getApplicationContext(), UserSession.getInstance().getUserId(getApplicationContext()));
        OrderActionUtil.syncOrders(getApplicationContext());
    }

    private void saveAccount() {
        // Stores the trimmed field contents as they are when the reply arrives, which are not
        // necessarily the values sent in the request.
        UserSession.getInstance().setSavedUserName(getApplicationContext(), emailInput.getText().toString().trim());
        UserSession.getInstance().setSavedPassword(getApplicationContext(), passwordInput.getText().toString().trim());
    }

    /**
     * Created during field initialisation on the main thread, so callbacks run on the UI thread
     * and may touch views directly.
     */
    private Handler loginHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // The screen is unlocked first for every outcome, including success, just before
            // finish.
            submitButton.setClickable(true);
            confirmTextView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            WindowUtils.enableTouch(LogInActivity.this);
            Logger.logInfo(logTag, "msg what === " + msg.what);

            // what 1 is success. For -1, the toast shows msg.obj when arg1 is 4, or a generic
            // server string if that text is empty. 256 shows the network toast, 100 and 119 do
            // nothing, and any other value shows msg.obj as a toast.
            switch (msg.what) {
                case 1:
                    onLoginSuccess();

                    if (msg.arg1 == 4) {
                        saveAccount();
                    }

                    handlePushPoint();
                    // RESULT_OK lets a caller that started login for a result react to it, in the
                    // same way this screen reacts to register.
                    setResult(RESULT_OK);
                    finish();
                    break;

                case -1:
                    if (msg.arg1 == 4) {
                        String message = (String) msg.obj;
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtil.show(getApplicationContext(), message);
                        } else {
                            ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_server));
                        }
                    } else if (msg.arg1 == 2) {
                    } else if (msg.arg1 == 5) {
                    } else if (msg.arg1 == 6) {
                    } else if (msg.arg1 == 7) {
                    }
                    break;

                case 100:
                    break;

                case 119:
                    break;

                case 256:
                    ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_net));
                    break;
                default: // 操作失败的弹框提示
                    String message = (String) msg.obj;
                    ToastUtil.show(LogInActivity.this, message);
                    break;
            }
            return true;
        }
    });

    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Both fields are read whichever one changed, and trimming means input made only of
            // spaces never counts.
            email = emailInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();

            // "ab" with "123456" enables submit, while "a" or a five-character password disables
            // it. Here the email is only length-checked; its format is checked on submit.
            if(email.length() > 1 && password.length() >= 6){
                submitButton.setClickable(true);
                submitButton.setBackgroundResource(R.drawable.shape_btn_account);
            }
            else {
                submitButton.setClickable(false);
                submitButton.setBackgroundResource(R.drawable.shape_btn_account_clicked);
            }
        }
    };

    private void handlePushPoint(){

        // Routing happens before setResult and finish, so the deep-link screen is started from
        // this activity as it closes.
        if(!TextUtils.isEmpty(pushPoint))
            DeepLinkRouter.navigateToUrl(this, pushPoint);
    }

    @Override
    public void finish() {
        // Placed after super.finish so the exit animation covers every close path: close button,
        // registration result and successful login.
        super.finish();
        overridePendingTransition(R.anim.anim_aty_no, R.anim.anim_aty_bottom_out);
    }
}
