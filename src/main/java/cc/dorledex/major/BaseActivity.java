/*
 * Base class for the app's activities: it sets a class-name log tag, creates a Google Analytics
 * tracker in onCreate, and hands event reporting and toasts to AnalyticsUtil and ToastUtil. The
 * three ad-reporting methods share reportAd, which builds one property map per event.
 * showTokenError wipes stored login data and then opens the login screen.
 */
package cc.dorledex.major;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.AnalyticsUtil;
import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.ui.user.LogInActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有界面的基类：日志标签、统计、登录失效处理和广告统计上报
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Simple name of the runtime subclass, so each screen logs under its own name.
     */
    protected String logTag = getClass().getSimpleName();

    protected Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker exists only after onCreate, so subclasses read it after calling
        // super.onCreate.
        tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker(Constants.analyticsTrackingId);
    }

    /**
     * 上报统计事件
     */
    public void trackEvent(String eventName, Map<String, Object> properties) {
        AnalyticsUtil.trackEvent(this, eventName, properties);
    }

    /**
     * 提示一条消息
     */
    public void showMessage(String message) {
        ToastUtil.show(this, message);
    }

    /**
     * 登录信息失效：清除本地登录数据，提示后跳转到登录页
     */
    public void showTokenError() {
        // Login data is cleared before the login screen starts, so that screen sees a logged-out
        // state; this activity itself is left running.
        AccountUtil.clearLoginData(getApplicationContext());
        ToastUtil.show(getApplicationContext(), getString(R.string.common_token_error));
        startActivity(new Intent(this, LogInActivity.class));
    }

    /**
     * 上报广告请求事件
     */
    protected void reportAdRequest(String adsPlatform, String placementId, int timeoutLimit) {
        reportAd("AdRequest", adsPlatform, placementId, "timeout", timeoutLimit);
    }

    /**
     * 上报广告加载结果
     */
    protected void reportAdResponse(String adsPlatform, String placementId, String result) {
        reportAd("AdResponse", adsPlatform, placementId, "result", result);
    }

    /**
     * 上报广告展示事件
     */
    protected void reportAdShow(String adsPlatform, String placementId, boolean isBackground) {
        reportAd("AdShow", adsPlatform, placementId, "is_background", isBackground);
    }

    /**
     * Every ad event carries ad_source and slot_id plus one event-specific key; for example
     * reportAdRequest(p, s, 5000) sends AdRequest with timeout = 5000.
     */
    private void reportAd(String eventName, String adsPlatform, String placementId, String key, Object value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("ad_source", adsPlatform);
        properties.put("slot_id", placementId);
        properties.put(key, value);
        trackEvent(eventName, properties);
    }
}
