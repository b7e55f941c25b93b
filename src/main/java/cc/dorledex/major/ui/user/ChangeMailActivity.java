/*
 * Changes the signed-in account's email address. afterTextChanged enables the OK button once the
 * new email, its confirmation and the password are long enough; the click then checks that both
 * emails match, are valid and differ from the current UserSession name. The screen is then locked
 * with a Lottie progress view and WindowUtils.disableTouch while requestChangeMail runs the
 * request on a ThreadUtil thread. The worker always posts exactly one message carrying a
 * ServiceData; the handler unlocks the screen and, on status 1, saves the new email and password
 * and closes.
 */
package cc.dorledex.major.ui.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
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
import cc.dorledex.major.common.util.WindowUtils;
import cc.dorledex.major.entity.ServiceData;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 修改邮箱
 */
public class ChangeMailActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener {
    private TextView titleText;
    private EditText newEmailEdit;
    private EditText confirmEmailEdit;
    private EditText passwordEdit;
    private View okButton;
    private TextView tipText;
    private LottieAnimationView progressView;

    /**
     * Set by afterTextChanged on every edit and read by onClick, requestChangeMail and the success
     * branch of the handler.
     */
    private String newEmail, confirmEmail, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mail);
        initViews();
        initListeners();
        initTitle();
    }

    private void initViews() {
        titleText = findViewById(R.id.actionbar_title);
        newEmailEdit = findViewById(R.id.change_mail_account1);
        confirmEmailEdit = findViewById(R.id.change_mail_account2);
        passwordEdit = findViewById(R.id.change_mail_pass_et);
        okButton = findViewById(R.id.change_mail_ok_btn);
        tipText = findViewById(R.id.id_tv_change_mail);
        progressView = findViewById(R.id.id_progress_change_mail);
        Utils.maskPassword(passwordEdit);
    }

    private void initListeners() {
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        okButton.setOnClickListener(this);
        // Must come after setOnClickListener, which makes a view clickable again.
        okButton.setClickable(false);
        newEmailEdit.addTextChangedListener(this);
        confirmEmailEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);
    }

    private void initTitle() {
        titleText.setText(R.string.account_change_mail);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn: {
                finish();
                break;
            }
            case R.id.change_mail_ok_btn://确定
            {
                // Checks run in order: the two entries must match, then be valid emails, then
                // differ from the current account name, each failure showing its own toast.
                if (TextUtils.equals(newEmail, confirmEmail)) {
                    if (Utils.isValidEmail(newEmail) && Utils.isValidEmail(confirmEmail)) {
                        String currentEmail = UserSession.getInstance().getUserName(this);
                        if (TextUtils.equals(newEmail, currentEmail) || TextUtils.equals(confirmEmail, currentEmail)) {
                            ToastUtil.show(this, this.getString(R.string.coupon_err_input_yourself));
                        } else {
                            okButton.setClickable(false);
                            progressView.setVisibility(View.VISIBLE);
                            tipText.setVisibility(View.GONE);
                            // Touch is blocked for the whole request; the handler re-enables it on
                            // every outcome, so a message must always arrive.
                            WindowUtils.disableTouch(this);
                            requestChangeMail();
                        }
                    } else {// 输入有非邮箱
                        ToastUtil.show(this, R.string.change_mail_input_no_mail);
                    }
                } else {// 两次输入不一致
                    ToastUtil.show(this, R.string.change_mail_input_differ);
                }
                break;
            }
        }
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Always a ServiceData, because the worker sets obj in its finally block even on
            // failure.
            ServiceData data = (ServiceData) msg.obj;
            okButton.setClickable(true);
            progressView.setVisibility(View.GONE);
            tipText.setVisibility(View.VISIBLE);
            WindowUtils.enableTouch(ChangeMailActivity.this);
            switch (msg.what) {
                case -1: {// 失败
                    // A failure with no message text falls back to the generic bad-server string.
                    String message = data.getMsg() == null ? ChangeMailActivity.this.getString(R.string.common_bad_server) : data.getMsg();
                    ToastUtil.show(ChangeMailActivity.this, message);
                    break;
                }
                case 1:// 成功
                {
                    ToastUtil.show(ChangeMailActivity.this, ChangeMailActivity.this.getString(R.string.change_mail_success));
                    // Updating the saved user name lets EmailAty.onResume show the new address
                    // when this screen closes.
                    UserSession.getInstance().setSavedUserName(ChangeMailActivity.this, newEmail);
                    UserSession.getInstance().setSavedPassword(getApplicationContext(), password);
                    finish();
                    break;
                }
                default:
                    ToastUtil.show(getApplicationContext(), data.getMsg());
                    break;
            }
            return true;
        }
    });

    private void requestChangeMail() {
        // Capacity 7 matches the seven entries put below.
        final Map<String, Object> params = new HashMap<String, Object>(7);
        params.put("password", password);
        // The current account id is read from the "login_user_name" preference (empty if absent),
        // not from UserSession.
        params.put("openId", Utils.getStringPreference(this, "login_user_name", ""));
        params.put("newAccount", newEmail);
        params.put("loginType", 4);
        params.put("token", UserSession.getInstance().getToken(this));
        params.put("userId", UserSession.getInstance().getUserId(this));
        params.put("lang", Utils.getLanguageCode(getApplicationContext()));
        ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {
                ServiceData data = null;
                Message msg = handler.obtainMessage();
                try {
                    ServerApi serverApi = new ServerApi();
                    data = serverApi.requestService(getApplicationContext(), ServicePath.UrlTypeEnum.ChangeEmail,
                            params);
                    if (data != null) {
                        msg.what = data.getStatus();
                    } else {
                        // A null response and a thrown exception both become status -1 with the
                        // bad-net text, giving the handler one failure path.
                        data = new ServiceData();
                        data.setMsg(ChangeMailActivity.this
                                .getString(R.string.common_bad_net));
                        msg.what = -1;
                    }
                } catch (Exception e) {
                    data = new ServiceData();
                    data.setMsg(ChangeMailActivity.this
                            .getString(R.string.common_bad_net));
                    msg.what = -1;

                } finally {
                    // Sending from finally guarantees the handler runs once per request, which is
                    // what unlocks the screen.
                    msg.obj = data;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        newEmail = newEmailEdit.getText().toString().trim();
        confirmEmail = confirmEmailEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();

        // Each email needs at least 2 characters after trimming, e.g. "a" fails while "ab" passes;
        // the password needs 6 or more with no upper limit.
        if (newEmail.length() > 1 && confirmEmail.length() > 1
                && password.length() >= 6) {
            okButton.setClickable(true);
            okButton.setBackgroundResource(R.drawable.shape_btn_account);

        } else {
            okButton.setClickable(false);
            okButton.setBackgroundResource(R.drawable.shape_btn_account_clicked);
        }
    }

}
