/*
 * Settings screen that routes taps to account, language, contact and legal pages. onCreate sets
 * the title and account texts and finds the three row layouts in initViews, then setListeners
 * attaches this activity as their click handler, so initViews must run first. onClick dispatches
 * on view id: the account row opens the account screen for a logged-in user and the login screen
 * otherwise; the legal links open WebActivity with an empty title; and the contact row builds a
 * feedback email.
 */
package cc.dorledex.major.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.ui.user.AccountActivity;
import cc.dorledex.major.ui.user.LogInActivity;

import java.util.Locale;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout accountLayout;
    private RelativeLayout languageLayout;
    private RelativeLayout connectUsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initViews();
        setListeners();
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.actionbar_title);
        titleView.setText(R.string.settings_title);

        TextView accountText = findViewById(R.id.settings_user_account_tv);
        accountText.setText(R.string.settings_account_number);

        accountLayout = findViewById(R.id.settings_user_account);
        languageLayout = findViewById(R.id.settings_more_language);
        connectUsLayout = findViewById(R.id.settings_connect_us);
    }

    private void setListeners() {
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        findViewById(R.id.id_terms_service).setOnClickListener(this);
        findViewById(R.id.id_privacy_policy).setOnClickListener(this);

        accountLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        connectUsLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;

            case R.id.settings_user_account:
                // The login check runs on every tap, so logging in or out elsewhere changes where
                // the row leads next time.
                if(AccountUtil.hasLoginUser(this)){
                    startActivity(new Intent(this,AccountActivity.class));
                }else{
                    startActivity(new Intent(this,LogInActivity.class));
                }
                break;

            case R.id.settings_more_language:
                startActivity(new Intent(this,MoreLanguageActivity.class));
                break;

            case R.id.settings_connect_us:
                sendFeedbackEmail();
                break;

            case R.id.id_terms_service:
                // An empty title is passed along with the fixed terms URL.
                WebActivity.start(this, "", "http://www.vendor.example/termsofservices.html");
                break;

            case R.id.id_privacy_policy:
                WebActivity.start(this, "", "http://www.vendor.example/privacypolicy.html");
                break;

            default:
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
    * 调用邮箱,发送邮件给服务商
    * */
    private void sendFeedbackEmail() {

        // With type message/rfc822, the chooser lists only apps that declare that type, the type
        // used for email messages.
        Intent intentSend = new Intent(Intent.ACTION_SEND_MULTIPLE); // 选择发送应用
        intentSend.setType("message/rfc822");
        // 收件人地址
        intentSend.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        // 信件内容
        String emailStr = "\n\n\n\n-----Please keep the information below as is so we can best support you-----\n\n"
                + "Version: " + DeviceUtil.getVersionName(this) + "\n\nOS: Android " + DeviceUtil.getOsVersion(this)
                + "\n\nDevice: " + DeviceUtil.getDeviceType() + "\n\nLocation: " + Locale.getDefault().getDisplayCountry(Locale.ENGLISH);

        // The body starts with blank lines for the user's own text, then adds app version, OS
        // version, device type and the default locale's country name in English.
        intentSend.putExtra(Intent.EXTRA_TEXT, emailStr);
        // 跳转
        startActivity(Intent.createChooser(intentSend, "Select email application."));

    }
}
