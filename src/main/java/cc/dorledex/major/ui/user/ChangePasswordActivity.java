/*
 * Changes the account password. afterTextChanged enables the submit view only when the old, new
 * and confirmation fields are each 6–50 characters. A tap checks the old password locally through
 * UserSession.isPassword and that the new entries match, then changePassword locks the screen and
 * sends the request on a ThreadUtil thread. The worker always posts one message with a ServiceData
 * and, on a response, a Bundle holding the new password. The handler unlocks the screen and on
 * status 1 stores that password.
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
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 修改邮箱密码
 */
public class ChangePasswordActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private View submitView;
    private EditText oldPassEdit, newPassEdit, confirmPassEdit;
    /**
     * Trimmed field values, refreshed by afterTextChanged and read when the submit view is tapped.
     */
    private String oldPass, newPass, confirmPass;
    private TextView tipText;
    private LottieAnimationView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        prepare();
        initViews();
        initListeners();
    }

    private void initViews() {
        submitView = findViewById(R.id.id_rl_change_pwd);
        tipText = findViewById(R.id.id_tv_change_pwd);
        progressView = findViewById(R.id.id_progress_change_pwd);
        oldPassEdit = findViewById(R.id.change_old_pass_edt);
        newPassEdit = findViewById(R.id.change_new_pass_edt);
        confirmPassEdit = findViewById(R.id.change_new_pass2_edt);
        Utils.maskPassword(oldPassEdit);
        Utils.maskPassword(newPassEdit);
        Utils.maskPassword(confirmPassEdit);
        ((TextView) findViewById(R.id.actionbar_title)).setText(this.getString(R.string.settings_account_modify_pass));
        // Starts greyed until the watcher sees three valid lengths.
        submitView.setBackgroundResource(R.drawable.shape_btn_account_clicked);
    }

    private void prepare() {
    }

    private void initListeners() {
        submitView.setOnClickListener(this);
        // Must follow setOnClickListener, which would otherwise leave the view clickable.
        submitView.setClickable(false);
        oldPassEdit.addTextChangedListener(this);
        newPassEdit.addTextChangedListener(this);
        confirmPassEdit.addTextChangedListener(this);

        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.id_rl_change_pwd:
                // The old password is checked against the session locally, so a wrong one never
                // reaches the server.
                if (!UserSession.getInstance().isPassword(this, oldPass)) {
                    ToastUtil.show(this, this.getString(R.string.account_change_mail_pass_error));
                } else {
                    if (!TextUtils.equals(newPass, confirmPass)) {
                        ToastUtil.show(this, this.getString(R.string.change_pass_input_differ));
                    } else {
                        changePassword(oldPass, newPass);
                    }
                }
                break;
        }
    }

    private void changePassword(final String oldPassword, final String newPassword) {
        progressView.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.GONE);
        WindowUtils.disableTouch(this);
        // Capacity 6 matches the six entries put below.
        final Map<String, Object> params = new HashMap<String, Object>(6);
        params.put("userId", UserSession.getInstance().getUserId(this));
        params.put("password", oldPassword);
        params.put("newPassword", newPassword);
        params.put("token", UserSession.getInstance().getToken(this));
        params.put("loginType", 4);
        params.put("lang", Utils.getLanguageCode(getApplicationContext()));
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                ServiceData data = null;
                Message msg = handler.obtainMessage();
                try {
                    ServerApi serverApi = new ServerApi();
                    data = serverApi.requestService(getApplicationContext(), ServicePath.UrlTypeEnum.ChangePassword, params);
                    if (data != null) {
                        msg.what = data.getStatus();
                        // The new password travels in the message Bundle so the handler stores the
                        // exact value that was sent, even if the fields change meanwhile.
                        Bundle bundle = new Bundle();
                        bundle.putString("newPass", newPassword);
                        msg.setData(bundle);
                    } else {
                        data = new ServiceData();
                        data.setMsg(getString(R.string.common_bad_net));
                        msg.what = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new ServiceData();
                    data.setMsg(getString(R.string.common_bad_net));
                    msg.what = -1;
                } finally {
                    // Sent from finally so the handler always runs and re-enables touch.
                    msg.obj = data;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The screen is unlocked for every status; statuses other than -1, -5 and 1 only
            // unlock, with no toast.
            progressView.setVisibility(View.GONE);
            tipText.setVisibility(View.VISIBLE);
            WindowUtils.enableTouch(ChangePasswordActivity.this);
            ServiceData data = (ServiceData) msg.obj;
            switch (msg.what) {
                case -1:
                {
                    String message = data.getMsg() == null ? ChangePasswordActivity.this.getString(R.string.common_bad_server) : data.getMsg();
                    ToastUtil.show(ChangePasswordActivity.this, message);
                    break;
                }
                case -5:
                    showTokenError();
                    break;
                case 1: {// code等于1
                    ToastUtil.show(ChangePasswordActivity.this, ChangePasswordActivity.this.getString(R.string.user_set_new_pwd_set_success));
                    // The Bundle was only attached when a response arrived, which is the only case
                    // that can carry status 1.
                    UserSession.getInstance().setPassword(ChangePasswordActivity.this, msg.getData().getString("newPass"));
                    finish();
                    break;
                }
            }
            return true;
        }
    });

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        oldPass = oldPassEdit.getText().toString().trim();
        newPass = newPassEdit.getText().toString().trim();
        confirmPass = confirmPassEdit.getText().toString().trim();

        // All three need 6–50 trimmed characters, e.g. "12345" keeps the view disabled and so does
        // a 51-character entry.
        if (oldPass.length() >= 6 && oldPass.length() <= 50
                && newPass.length() >= 6 && newPass.length() <= 50
                && confirmPass.length() >= 6 && confirmPass.length() <= 50) {
            submitView.setClickable(true);
            submitView.setBackgroundResource(R.drawable.shape_btn_account);

        } else {
            submitView.setClickable(false);
            submitView.setBackgroundResource(R.drawable.shape_btn_account_clicked);
        }
    }
}
