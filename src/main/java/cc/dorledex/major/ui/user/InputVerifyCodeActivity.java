/*
 * Runs a two-step password reset: the user enters an email and asks the server for a verification
 * code, then enters the code and a new password twice and submits them. One step field decides
 * which layout groups showStep displays and which rules afterTextChanged applies before it enables
 * the submit button. Each server call runs off the main thread through ThreadUtil. It posts a
 * Message to a Handler, whose what is the service status, or 256 when no response came back. That
 * Handler restores the button and touch input and reacts to the result. A successful code request
 * moves to the verify step and starts a 60-second countdown before the retrieve button can be
 * pressed again.
 */
package cc.dorledex.major.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import cc.dorledex.major.common.util.WindowUtils;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.ServiceData;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the one TextWatcher for all four inputs and the click listener for the back, retrieve
 * and submit buttons.
 */
public class InputVerifyCodeActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private final int STEP_INPUT = 0;
    private final int STEP_VERIFY = 1;
    /**
     * Set to STEP_INPUT in onCreate and changed to STEP_VERIFY only when the code request returns
     * status 1; nothing here sets it back.
     */
    private int step;
    private Button retrieveCodeButton;
    private EditText verifyCodeInput;

    private View submitCodeButton;
    /**
     * Trimmed copies of the inputs, refreshed by afterTextChanged on every edit; onSubmit also
     * rereads email before using it.
     */
    private String email, verifyCode, newPassword, confirmPassword;
    private EditText emailInput, newPasswordInput, confirmPasswordInput;

    private View submitLabelView, submitProgressView;

    /**
     * The running resend countdown, or null when none runs; startCountDown and onDestroy cancel it
     * before dropping the reference.
     */
    private CountDownTimer countDownTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_verifycode);
        initViews();

        // Setting the step before showStep means only the email layout groups are shown at first.
        step = STEP_INPUT;
        showStep(step);
    }

    private void initViews() {
        retrieveCodeButton = findViewById(R.id.id_btn_retrieve_verify_code);
        verifyCodeInput = findViewById(R.id.id_et_verify_code);
        submitCodeButton = findViewById(R.id.id_btn_submit_code);
        emailInput = findViewById(R.id.id_tv_mail_forget);

        newPasswordInput = findViewById(R.id.id_et_new_pwd_a);
        confirmPasswordInput = findViewById(R.id.id_et_new_pwd_b);

        submitLabelView = findViewById(R.id.id_tv_sub_code);
        submitProgressView = findViewById(R.id.id_progress_sub_code);

        ((TextView) findViewById(R.id.actionbar_title)).setText(getString(R.string.user_forget_pwd_title));
        Utils.maskPassword(newPasswordInput);
        Utils.maskPassword(confirmPasswordInput);

        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        retrieveCodeButton.setOnClickListener(this);
        // The retrieve button starts unclickable; only the countdown's onFinish makes it
        // clickable. So it can resend only after a first request succeeded and 60 seconds have
        // passed.
        retrieveCodeButton.setClickable(false);
        submitCodeButton.setOnClickListener(this);

        // All four inputs share one watcher, so any edit re-evaluates the submit button for the
        // current step.
        emailInput.addTextChangedListener(this);
        verifyCodeInput.addTextChangedListener(this);
        newPasswordInput.addTextChangedListener(this);
        confirmPasswordInput.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.id_btn_retrieve_verify_code:
                requestVerifyCode();
                break;
            case R.id.id_btn_submit_code:
                onSubmit();
                break;
        }
    }


    /**
     * In the input step, checks the email format before asking for a code. In the verify step, it
     * submits the values the watcher already gathered.
     */
    private void onSubmit() {

        email = emailInput.getText().toString().trim();
        if (step == STEP_INPUT) {

            if (!Utils.isValidEmail(email)) {
                ToastUtil.show(this, getString(R.string.user_regist_input_valid_email));
            } else {
                requestVerifyCode();
            }

        } else if (step == STEP_VERIFY) {
            submitNewPassword();
        }

    }

    /**
     * Compares the two passwords locally. On a match it shows the progress view, blocks touches
     * and sends the reset request in the background; updatePasswordHandler later undoes the busy
     * state.
     */
    private void submitNewPassword() {
        if (!confirmPassword.equals(newPassword)) {
            ToastUtil.show(this, getString(R.string.user_set_new_pwd_not_consistent));
        } else {
            submitProgressView.setVisibility(View.VISIBLE);
            submitLabelView.setVisibility(View.GONE);
            WindowUtils.disableTouch(this);
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    // The server identifies the account by the email under openId, along with the
                    // code, the new password and the app's language code.
                    Map<String, Object> params = new HashMap<String, Object>(10);
                    params.put("openId", email);
                    params.put("verificationCode", verifyCode);
                    params.put("newPassword", newPassword);
                    params.put("lang", Utils.getLanguageCode(getApplicationContext()));

                    ServerApi api = new ServerApi();
                    ServiceData data = api.requestService(getApplicationContext(), ServicePath.UrlTypeEnum.ForgetUpdatePassword, params);
                    // A message obtained from the handler targets it, so the result is handled in
                    // handleMessage on the thread of that handler's looper rather than on this
                    // worker thread.
                    Message message = updatePasswordHandler.obtainMessage();

                    if (data != null) {
                        message.what = data.getStatus();
                        message.obj = data.getMsg();
                    } else {
                        // network failure
                        message.what = 256;
                    }
                    updatePasswordHandler.sendMessage(message);
                }
            });


        }

    }

    /**
     * Built in a field initializer with no explicit Looper, so it handles messages on the thread
     * that created the activity. Status 1 means success. Any other status shows the server's
     * message, or a bad-network toast when that message is empty.
     */
    Handler updatePasswordHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            submitProgressView.setVisibility(View.GONE);
            submitLabelView.setVisibility(View.VISIBLE);
            WindowUtils.enableTouch(InputVerifyCodeActivity.this);

            if (msg.what == 1) {
                //代表重置密码成功
                ToastUtil.show(getApplicationContext(), getString(R.string.user_set_new_pwd_set_success));

                Intent intent = new Intent(getApplicationContext(), LogInActivity.class);

                // If a LogInActivity is already in the task, the activities above it are closed;
                // otherwise a new one is started.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                // For status 256 no obj is set, so result is null and the generic network message
                // is shown.
                String result = (String) msg.obj;

                if (!TextUtils.isEmpty(result)) {
                    ToastUtil.show(getApplicationContext(), result);
                } else {
                    ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_net));
                }
            }
            return true;
        }
    });

    /**
     * Sends the current email field. From onSubmit it was just reread; from the retrieve button it
     * is the value last stored by afterTextChanged.
     */
    private void requestVerifyCode() {
        submitLabelView.setVisibility(View.GONE);
        submitProgressView.setVisibility(View.VISIBLE);
        WindowUtils.disableTouch(this);
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<String, Object>(10);
                params.put("openId", email);
                params.put("lang", Utils.getLanguageCode(getApplicationContext()));

                ServerApi api = new ServerApi();
                ServiceData data = api.requestService(getApplicationContext(), ServicePath.UrlTypeEnum.ForgetPassword, params);

                Message message = retrieveHandler.obtainMessage();

                if (data != null) {
                    message.what = data.getStatus();
                    message.obj = data.getMsg();
                } else {
                    // network failure
                    message.what = 256;
                }
                retrieveHandler.sendMessage(message);
            }
        });
    }

    /**
     * Unlike the reset handler, this one separates -1 from 256. For any other status it only
     * restores the busy views.
     */
    private Handler retrieveHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            submitLabelView.setVisibility(View.VISIBLE);
            submitProgressView.setVisibility(View.GONE);
            WindowUtils.enableTouch(InputVerifyCodeActivity.this);

            String strResult;

            switch (msg.what) {
                case 1:
                    // The step must change before the code field is cleared below. setText fires
                    // afterTextChanged, which then applies the verify-step rules and disables
                    // submit because the code is empty.
                    step = STEP_VERIFY;
                    showStep(step);

                    // Greys and locks the retrieve button until the countdown finishes.
                    retrieveCodeButton.setTextColor(getResources().getColor(R.color.cla6a7a6));
                    retrieveCodeButton.setClickable(false);
                    verifyCodeInput.setText("");
                    startCountDown();

                    break;
                case -1:
                    // server-side failure
                    strResult = (String) msg.obj;
                    if (!TextUtils.isEmpty(strResult)) {
                        ToastUtil.show(InputVerifyCodeActivity.this, strResult);
                    } else {
                        ToastUtil.show(InputVerifyCodeActivity.this, getString(R.string.common_bad_server));
                    }
                    break;
                case 256:
                    ToastUtil.show(InputVerifyCodeActivity.this, getString(R.string.common_bad_net));
                    break;

            }

            return true;
        }
    });


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // All four fields are reread on any change, so the cached values stay current whichever
        // input was edited.
        email = emailInput.getText().toString().trim();
        verifyCode = verifyCodeInput.getText().toString().trim();
        newPassword = newPasswordInput.getText().toString().trim();
        confirmPassword = confirmPasswordInput.getText().toString().trim();

        boolean enabled = false;
        if (step == STEP_INPUT) {
            // In the input step any non-empty email enables submit; onSubmit checks the format
            // afterwards.
            enabled = email.length() >= 1;
        } else if (step == STEP_VERIFY) {
            // The verify step needs exactly 4 code characters and both passwords between 6 and 50
            // trimmed characters. For example, code 1234 with two 8-character passwords enables
            // submit, while a 5-character password keeps it disabled. Whether the passwords match
            // is checked only on submit.
            boolean ok = verifyCode.length() == 4;
            ok = ok && newPassword.length() >= 6 && newPassword.length() <= 50;
            ok = ok && confirmPassword.length() >= 6 && confirmPassword.length() <= 50;
            enabled = ok;
        }

        // The enabled and disabled states differ only in background drawable and clickability.
        if (enabled) {
            submitCodeButton.setBackgroundResource(R.drawable.shape_btn_account);
            submitCodeButton.setClickable(true);
        } else {
            submitCodeButton.setBackgroundResource(R.drawable.shape_btn_account_clicked);
            submitCodeButton.setClickable(false);
        }
    }

    /**
     * Shows one set of groups and hides the other: two input groups against four verify groups.
     * Any other value leaves visibility unchanged.
     */
    private void showStep(int tempStep) {
        if (tempStep == STEP_INPUT) {
            findViewById(R.id.id_input_layout_a).setVisibility(View.VISIBLE);
            findViewById(R.id.id_input_layout_b).setVisibility(View.VISIBLE);

            findViewById(R.id.id_verify_layout_a).setVisibility(View.GONE);
            findViewById(R.id.id_verify_layout_b).setVisibility(View.GONE);
            findViewById(R.id.id_verify_layout_c).setVisibility(View.GONE);
            findViewById(R.id.id_verify_layout_d).setVisibility(View.GONE);
        } else if (STEP_VERIFY == tempStep) {
            findViewById(R.id.id_input_layout_a).setVisibility(View.GONE);
            findViewById(R.id.id_input_layout_b).setVisibility(View.GONE);

            findViewById(R.id.id_verify_layout_a).setVisibility(View.VISIBLE);
            findViewById(R.id.id_verify_layout_b).setVisibility(View.VISIBLE);
            findViewById(R.id.id_verify_layout_c).setVisibility(View.VISIBLE);
            findViewById(R.id.id_verify_layout_d).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any earlier timer so that only one timer updates the button.
     */
    private void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Ticks every second for 60 seconds. The label shows whole seconds by integer division, so
        // 59500 ms left shows 59.
        countDownTimer = new CountDownTimer(60 * 1000, 1 * 1000) {

            public void onTick(long millisUntilFinished) {
                if (retrieveCodeButton != null) {
                    retrieveCodeButton.setText(getString(R.string.forget_retry) + "(" + millisUntilFinished / 1000 + ")");
                }

            }

            public void onFinish() {
                // Leaves the button untouched once the activity is finishing.
                if (!isFinishing()) {
                    if (retrieveCodeButton != null) {
                        retrieveCodeButton.setText(R.string.forget_retry);
                        retrieveCodeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clDF5578));
                        retrieveCodeButton.setClickable(true);
                        retrieveCodeButton.setEnabled(true);
                    }
                    countDownTimer = null;
                }
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating the views of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
