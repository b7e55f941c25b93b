/*
 * Last step of a password reset. The email and verification code come from the launching intent,
 * and submit is enabled only while both password fields hold 6 to 50 characters after trimming. On
 * submit the two fields must match; then a worker thread sends the email, code, new password and
 * language to ForgetUpdatePassword. resultHandler gets the reply on the main thread, closes the
 * progress dialog, and either returns to LoginActivity or shows the server's message.
 */
package cc.dorledex.major.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.ui.user.login.LoginActivity;
import cc.dorledex.major.view.AppMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * 重置用户密码
 */
public class SetNewPwdActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener {

	private EditText newPwdEdit, confirmPwdEdit;
	private Button submitBtn;
	/**
	 * Read from the "VerifyCode" and "UserEmailName" extras; null if those extras are missing.
	 */
	private String verifyCode, userEmail;
	/**
	 * Set by afterTextChanged; both are null until the first edit.
	 */
	private String newPwd, confirmPwd;
	private AppMessage progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_new_pwd);
		initViews();
	}

	private void initViews() {
		Intent intent = getIntent();
		// With no intent the screen finishes, but setup still goes on so the views are wired.
		if (intent != null) {
			verifyCode = intent.getStringExtra("VerifyCode");
			userEmail = intent.getStringExtra("UserEmailName");
		} else {
			finish();
		}
		((TextView) findViewById(R.id.actionbar_title)).setText(getString(R.string.user_set_new_pwd_title));
		newPwdEdit = findViewById(R.id.id_et_set_new_pass_a);
		confirmPwdEdit = findViewById(R.id.id_et_set_new_pass_b);
		submitBtn = findViewById(R.id.id_btn_set_new_pwd);

		Utils.maskPassword(newPwdEdit);
		Utils.maskPassword(confirmPwdEdit);

		findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
		newPwdEdit.addTextChangedListener(this);
		confirmPwdEdit.addTextChangedListener(this);
		submitBtn.setOnClickListener(this);

		// This must follow setOnClickListener, which makes the button clickable again.
		submitBtn.setClickable(false);
		submitBtn.setBackgroundResource(R.drawable.shape_luncher_unclickable_btn);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.actionbar_back_btn:
				finish();
				break;
			case R.id.id_btn_set_new_pwd:
				submitNewPassword();
				break;
		}
	}

	private void submitNewPassword() {
		// confirmPwd is not null here, because the button is clickable only after afterTextChanged
		// has set both fields.
		if (!confirmPwd.equals(newPwd)) {
			// 两次输入的密码不一直
			ToastUtil.show(this, getString(R.string.user_set_new_pwd_not_consistent));
		} else {
			// One dialog is created and reused across submits.
			if (progressDialog == null) {
				progressDialog = new AppMessage();
			}
			progressDialog.showProgress(this, getString(R.string.common_loading));
			ThreadUtil.execute(new Runnable() {

				public void run() {
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("openId", userEmail);
					param.put("verificationCode", verifyCode);
					param.put("newPassword", newPwd);
					param.put("lang", Utils.getLanguageCode(getApplicationContext()));
					ServerApi serverClient = new ServerApi();
					ServiceData serviceData = serverClient.requestService(
							getApplicationContext(),
							ServicePath.UrlTypeEnum.ForgetUpdatePassword,
							param);
					Message msg = resultHandler.obtainMessage();
					if (serviceData != null) {
						msg.what = serviceData.getStatus();
						msg.obj = serviceData.getMsg();
					} else {
						// 256 marks no response; msg.obj stays null, so the handler falls back to
						// the network error toast.
						msg.what = 256;
					}
					resultHandler.sendMessage(msg);
				}
			});
		}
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
		newPwd = newPwdEdit.getText().toString().trim();
		confirmPwd = confirmPwdEdit.getText().toString().trim();
		// Both fields must be 6 to 50 characters; "abc123" passes, while 5 or 51 characters keep
		// submit disabled. Whether they match is checked at submit.
		if (newPwd.length() < 6 || newPwd.length() > 50 || confirmPwd.length() < 6
				|| confirmPwd.length() > 50) {
			submitBtn.setClickable(false);
			submitBtn.setBackgroundResource(R.drawable.shape_luncher_unclickable_btn);
		} else {
			submitBtn.setClickable(true);
			submitBtn.setBackgroundResource(R.drawable.lancher_btn);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, the
	 * main thread, so the reply may touch views.
	 */
	Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progressDialog != null) {
				progressDialog.cancelProgress();
			}
			if (msg.what == 1) {
				ToastUtil.show(SetNewPwdActivity.this, getString(R.string.user_set_new_pwd_set_success));
				// CLEAR_TOP returns to a LoginActivity already in the task and finishes the
				// screens above it, this one included.
				Intent intent = new Intent(SetNewPwdActivity.this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				// The server's message; it is empty or null on the no-response path, which leads
				// to the network error toast.
				String str = (String) msg.obj;
				if (!TextUtils.isEmpty(str)) {
					ToastUtil.show(getApplicationContext(), str);
				} else {
					ToastUtil.show(SetNewPwdActivity.this, getString(R.string.common_bad_net));
				}
			}
		}
	};
}
