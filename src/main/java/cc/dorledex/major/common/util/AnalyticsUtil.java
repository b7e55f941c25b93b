/*
 * Static helpers that send events with properties to Sensors Analytics and plain counts to Umeng,
 * register the user id with both, and set the VIP user property. formatLineName picks the English
 * line name used in event properties.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.text.TextUtils;

import cc.dorledex.major.entity.VpnLineName;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据统计：事件上报神策，简单计数事件上报友盟
 */
public class AnalyticsUtil {

    /**
     * 上报带属性的事件
     */
    public static void trackEvent(Context context, String eventName, Map<String, Object> properties) {
        // A null map becomes an empty JSON object, so callers such as onRegister pass null for an
        // event without properties.
        SensorsDataAPI.sharedInstance(context).track(eventName,
                properties == null ? new JSONObject() : new JSONObject(properties));
    }

    /**
     * 友盟计数事件
     */
    public static void logSimpleEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onRegister(Context context) {
        trackEvent(context, "Register", null);
    }

    public static void onLoginSuccess(Context context) {
        trackEvent(context, "Login", null);
    }

    /**
     * 统计中声明用户身份
     */
    public static void setUserId(Context context, long userId) {
        SensorsDataAPI.sharedInstance(context).login(String.valueOf(userId));
        // Both services get the same id as a decimal string, so events from each can be matched to
        // one user.
        MobclickAgent.onProfileSignIn(String.valueOf(userId));
    }

    /**
     * 更新用户属性（是否VIP）
     */
    public static void updateUserProfile(Context context) {
        // The VIP flag is read from UserSession at call time, so call this again after the
        // membership changes.
        SensorsDataAPI.sharedInstance(context).profileSet("is_vip", UserSession.getInstance().isVip(context));
    }

    /**
     * 推送消息打开
     */
    public static void reportMessage(Context context, String title, String text, String source) {
        Map<String, Object> properties = new HashMap<>();
        // A null title or text becomes an empty string; source is sent as given.
        properties.put("title", title == null ? "" : title);
        properties.put("text", text == null ? "" : text);
        properties.put("source", source);
        trackEvent(context, "PushMessageClick", properties);
    }

    /**
     * 统计用的线路名：取英文名称，没有时为空
     */
    public static String formatLineName(List<VpnLineName> lineNames) {
        if (lineNames != null) {
            for (VpnLineName name : lineNames) {
                // The first entry whose language is exactly "en" and whose name is non-empty wins;
                // an "EN" entry or an empty English name is skipped, and no match gives "".
                if ("en".equals(name.getLanguage()) && !TextUtils.isEmpty(name.getName())) {
                    return name.getName();
                }
            }
        }
        return "";
    }
}
