/*
 * Lets the user attach an email and a new password to an account identified by the origin mail and
 * origin password passed in the Intent, and closes at once if either extra is empty. One text
 * watcher enables the bind button only when both fields hold acceptable input. A tap validates the
 * email, shows progress and runs the request on a ThreadUtil thread, whose result comes back
 * through the Handler on the main thread. On status 1 the new credentials replace the saved ones
 * in UserSession and the screen closes; the bind_from_position extra picks the header layout and
 * whether RESULT_OK is reported.
 */
package cc.dorledex.major.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.view.AppMessage;

import java.util.HashMap;
import java.util.Map;

public class BindEmailAty extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in initData; callers must supply both string extras or the screen
     * finishes immediately.
     */
    public static final String ORIGIN_MAIL = "origin_mail";
    public static final String ORIGIN_PWD = "origin_pwd";
    public static final String BIND_FROM_POSITION = "bind_from_position";

    private TextView rightText;
    private EditText emailEdit, pwdEdit;
    /**
     * Refreshed on every text change in either field, then read by the background request in
     * bindEmail and by the handler when saving credentials on success.
     */
    private String email, newPassword;
    private Button bindButton;
    private AppMessage appMessage;

    private String originMail, originPwd;
    /**
     * Position 2 shows a back button and title and reports RESULT_OK on success; any other value,
     * including the default 1, shows the skip text and the safety view.
     */
    private int bindFromPosition;

    private View backButton;
    private TextView titleText;
    private View safeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_bind_email);
        initViews();
        initListeners();
        initData();
    }

    private void initViews() {
        backButton = findViewById(R.id.actionbar_back_btn);
        rightText = findViewById(R.id.action_bar_right);
        titleText = findViewById(R.id.actionbar_title);
        safeView = findViewById(R.id.bind_for_safe);
        bindButton = findViewById(R.id.id_btn_binding);
        emailEdit = findViewById(R.id.id_tv_binding_email);
        pwdEdit = findViewById(R.id.id_tv_email_pwd);
        // The button starts grey and unclickable until the watcher first sees valid input.
        bindButton.setBackgroundResource(R.drawable.shape_round_coner_green_pressed);
        bindButton.setClickable(false);
        appMessage = new AppMessage();
        Utils.maskPassword(pwdEdit);
    }

    private void initListeners() {
        // One watcher is shared by both fields and rereads both on each change, so the button
        // state always reflects the current email and password together.
        TextWatcher watchEdit = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                newPassword = pwdEdit.getText().toString().trim();
                email = emailEdit.getText().toString().trim();
                // Trimmed input is checked, e.g. email "a" with password "12345" (5 chars) keeps
                // the button grey, while "123456" enables it; a password over 50 chars disables it
                // again.
                if (email.length() < 1 || newPassword.length() < 6 || newPassword.length() > 50) {
                    //边框灰色不可点击
                    bindButton.setBackgroundResource(R.drawable.shape_round_coner_green_pressed);
                    bindButton.setClickable(false);
                } else {
                    //边框颜色呈现亮绿色状态,可点击
                    bindButton.setBackgroundResource(R.drawable.selector_login_round_corner);
                    bindButton.setClickable(true);
                }
            }
        };
        emailEdit.addTextChangedListener(watchEdit);
        pwdEdit.addTextChangedListener(watchEdit);
        rightText.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        rightText.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        originMail = intent.getStringExtra(ORIGIN_MAIL);
        originPwd = intent.getStringExtra(ORIGIN_PWD);
        bindFromPosition = intent.getIntExtra(BIND_FROM_POSITION, 1);
        // finish() only schedules closing, so the header setup below still runs for this frame.
        if (TextUtils.isEmpty(originMail) || TextUtils.isEmpty(originPwd)) {
            finish();
        }
        if (bindFromPosition == 2) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this);
            rightText.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(this.getString(R.string.bind_email_title));
            safeView.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            rightText.setVisibility(View.VISIBLE);
            rightText.setTextColor(ContextCompat.getColor(this, R.color.cl2fc78e));
            rightText.setText(this.getString(R.string.bind_mail_skip));
            rightText.setOnClickListener(this);
            titleText.setVisibility(View.INVISIBLE);
            safeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built in a field initializer, so it binds to the Looper of the thread creating the activity,
     * the main thread, which lets it touch views safely.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Every outcome first dismisses progress and re-enables the button that bindEmail
            // disabled, so a failed attempt can be retried.
            appMessage.cancelProgress();
            bindButton.setClickable(true);
            switch (msg.what) {
                case 1:
                    // The stored login credentials become the newly bound email and password, so
                    // later sign-ins use them instead of the origin pair.
                    UserSession.getInstance().setSavedUserName(getApplicationContext(), email);
                    UserSession.getInstance().setSavedPassword(getApplicationContext(), newPassword);
                    if (bindFromPosition == 2) {
                        setResult(RESULT_OK);
                    }
                    finish();
                    break;
                case 4097:// bad network
                    ToastUtil.show(getApplicationContext(), R.string.common_bad_net);
                    break;
                default:
                    // Any other status shows the server's message, which the background task
                    // placed in msg.obj.
                    ToastUtil.show(getApplicationContext(), (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Skip and back both end the flow as cancelled, so the caller can tell no binding
            // happened.
            case R.id.action_bar_right:
            case R.id.actionbar_back_btn:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.id_btn_binding:
                bindEmail();
                break;
            default:
                break;
        }
    }

    /**
     * 绑定邮箱
     *
     */
    private void bindEmail() {
        // Email format is only checked here at submit time; the watcher checks just that it is
        // non-empty.
        if (!Utils.isValidEmail(email)) {
            ToastUtil.show(BindEmailAty.this, R.string.user_regist_input_valid_email);
        } else {
            // Disabled to stop a second submission while a request is in flight; the handler
            // re-enables it.
            bindButton.setClickable(false);
            appMessage.showProgress(this, this.getString(R.string.common_loading));
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    // The origin mail and password identify the existing account, while newAccount
                    // and newPassword carry the values to bind; loginType is always 4 here.
                    Map<String, Object> map = new HashMap<>();
                    map.put("openId", originMail);
                    map.put("newAccount", email);
                    map.put("password", originPwd);
                    map.put("newPassword", newPassword);
                    map.put("loginType", 4);
                    map.put("lang", Utils.getLanguageCode(getApplicationContext()));
                    map.put("token", UserSession.getInstance().getToken(getApplicationContext()));
                    map.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
                    ServerApi serverApi = new ServerApi();
                    ServiceData data = serverApi.requestService(getApplicationContext(), ServicePath.UrlTypeEnum.BindEmail, map);
                    // Obtaining the message from the handler sets it as the target, so sendMessage
                    // delivers it to the callback above.
                    Message message = handler.obtainMessage();
                    if (null != data) {
                        message.what = data.getStatus();
                        message.obj = data.getMsg();
                    } else {
                        // A null response is mapped to 4097, which the handler shows as the
                        // bad-network toast.
                        message.what = 4097;
                    }
                    handler.sendMessage(message);
                }
            });
        }
    }

    @Override
    // 监听返回键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks the result cancelled; super.onKeyDown still runs the default back handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }
}
