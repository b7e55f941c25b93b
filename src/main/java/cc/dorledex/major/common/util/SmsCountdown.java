/*
 * Drives a 60-second countdown on a verification-code button. After startCountDown, each
 * one-second tick writes the base text plus the remaining seconds onto the bound button, and the
 * finish callback restores its text, color and clickability. The timer sits in a static field, and
 * getInstance creates a new instance only when no timer exists, so callers get the same object
 * until a countdown finishes. bindViews and setLabels should be called before startCountDown,
 * since each tick reads button and baseText as they are at that moment.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.EditText;

import cc.dorledex.major.R;

/**
 * 短信发送倒计时按钮工具类
 */

public class SmsCountdown {

    //该类的Log标记
    private static final String logTag = SmsCountdown.class.getSimpleName();


    /**
     * Used by onFinish to resolve the button's text color.
     */
    private Context context;
    //静态的倒计时
    private static CountDownTimer countDownTimer = null;
    //唯一的实例
    private static SmsCountdown instance = null;

    //验证码显示按钮
    private Button button = null;
    //验证码输入框
    private EditText codeEditText;
    //当前正在倒计时
    private boolean isCounting = false;
    //提示文本
    private String hintText;
    //基础文本
    private String baseText;
    //手机号、邮箱等
    private String account;

    /**
     * Private, so instances come only from getInstance. The timer built here calls back into this
     * instance's fields.
     */
    private SmsCountdown(Context context){
        this.context = context;

        if(countDownTimer == null) {
            // Runs 60,000 ms with 1,000 ms ticks. The shown number is millisUntilFinished / 1000
            // with integer division, so 59,980 ms left shows 59.
            countDownTimer = new CountDownTimer(60000, 1000) {
                //剩余时间：millisUntilFinished     毫秒

                @Override
                public void onTick(long millisUntilFinished) {
                    // isCounting turns true on a tick and false in onFinish; startCountDown reads
                    // it so a running timer is not restarted.
                    isCounting = true;
                    Logger.logError(logTag, "剩余时间："+millisUntilFinished);
                    // Ticks that arrive before bindViews find button null and update nothing.
                    if (null != button) {
                        Logger.logError(logTag, "设置倒计时");
                        button.setText(baseText + "(" + millisUntilFinished / 1000 + ")");
                    }
                }

                @Override
                public void onFinish() {

                    if (null != button) {
                        Logger.logError(logTag, "orignStr:" + baseText);
                        //设置正常文字
                        button.setText(baseText);
                        button.setTextColor(ContextCompat.getColor(context, R.color.clDF5578));
                        button.setClickable(true);
                        button.setEnabled(true);
                    }

                    // Clearing the static timer makes the next getInstance build a fresh instance
                    // and timer. After this, startCountDown on this instance does nothing because
                    // countDownTimer is null.
                    countDownTimer = null;
                    isCounting = false;
                }
            };

        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * context only matters when a new instance is created; otherwise the existing instance, with
     * its earlier context, is returned.
     */
    public static SmsCountdown getInstance(Context context){
        if(countDownTimer==null) {
            instance = new SmsCountdown(context);
        }

        return instance;
    }


    public void bindViews(Button button, EditText codeEditText){
        this.button = button;
        this.codeEditText = codeEditText;
    }

    public void setLabels(String hintText, String baseText){
        this.hintText = hintText;
        this.baseText = baseText;
    }

    public void startCountDown(){
        // Calling CountDownTimer.start again would restart it from 60 seconds, so the isCounting
        // check prevents a restart while ticks are running.
        if(countDownTimer!=null && !isCounting){
            countDownTimer.start();
        }
    }

    public boolean isCounting(){
        return isCounting;
    }
}
