/*
 * Account email screen: shows the session's user name and opens ChangeMailActivity or
 * ChangePasswordActivity from its rows, refreshing the shown address whenever it returns to the
 * foreground.
 */
package cc.dorledex.major.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.UserSession;

public class EmailAty extends BaseActivity implements View.OnClickListener {

    private LinearLayout backButton;
    private TextView titleText;
    private LinearLayout accountMailLayout;
    private TextView userMailText;
    private LinearLayout modifyPasswordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_e_mail);
        initViews();
        initListeners();

    }

    private void initViews() {
        titleText = findViewById(R.id.actionbar_title);
        backButton = findViewById(R.id.actionbar_back_btn);
        accountMailLayout = findViewById(R.id.account_mail_rl);
        userMailText = findViewById(R.id.account_user_mail);
        modifyPasswordLayout = findViewById(R.id.account_modify_password);
        titleText.setText(R.string.ac_e_mail);
        // Also set again in onResume, which follows onCreate, so this first value is immediately
        // replaced.
        userMailText.setText(UserSession.getInstance().getUserName(this));
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        accountMailLayout.setOnClickListener(this);
        modifyPasswordLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.account_mail_rl:
                // ChangeMailActivity saves the new user name on success, which onResume picks up
                // on return.
                startActivity(new Intent(this, ChangeMailActivity.class));
                break;
            case R.id.account_modify_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading the session here shows an address changed in ChangeMailActivity as soon as the
        // user comes back.
        userMailText.setText(UserSession.getInstance().getUserName(this));
    }
}
