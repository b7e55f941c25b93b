/*
 * Measures download speed on a background thread. testSpeed uses either the given address or the
 * list that getSavedUrls parses from the stored speed-url JSON, and fetches each address in turn
 * with one HttpClient. It turns the elapsed time and received size into KB/s. Each address
 * produces one analytics event and, when a Handler is given, one Message posted to that Handler's
 * thread. The Context is held as the application context and both flags are fixed at construction,
 * so every event from one instance reports the same VPN and smart-mode state.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cc.dorledex.major.common.http.HttpClient;
import cc.dorledex.major.entity.RepMsg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 测速：下载服务器下发的测速文件（ServerApi.refreshSpeedUrl 保存在 speed_url 中），
 * 按下载耗时算出速度，每个地址上报一次 SpeedTest 事件
 */
public class SpeedTester {

    private static final String TAG = SpeedTester.class.getSimpleName();

    private Context context;
    // 测速时VPN是否已连接
    private boolean vpnConnected;
    // 是否为智能模式
    private boolean smartMode;

    public SpeedTester(Context context, boolean vpnConnected, boolean smartMode) {
        this.context = context.getApplicationContext();
        this.vpnConnected = vpnConnected;
        this.smartMode = smartMode;
    }

    /**
     * 在后台线程测速
     *
     * @param url       测速地址，为空时使用本地保存的测速地址
     * @param handler   为空时不回传；否则每个地址测完发送 what=1（arg1 为 KB/s，obj 为地址）或 what=0
     * @param speedType 测速类型，同时是保存下次测速时间（一天后）的键，为空时不保存
     */
    public void testSpeed(final String url, final Handler handler, final String speedType) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                List<String> urls = new ArrayList<>();
                if (!TextUtils.isEmpty(url)) {
                    urls.add(url);
                } else {
                    urls.addAll(getSavedUrls());
                }
                if (urls.isEmpty()) {
                    Logger.logError(TAG, "没有测速地址");
                    return;
                }
                // The next-test time is written before any download starts, so it moves one day
                // ahead even if every address then fails.
                if (!TextUtils.isEmpty(speedType)) {
                    Utils.setLongPreference(context, speedType, System.currentTimeMillis() + Constants.oneDayMillis);
                }

                HttpClient client = new HttpClient();
                for (String testUrl : urls) {
                    long start = System.currentTimeMillis();
                    RepMsg rep = client.getMessage(testUrl);
                    // Clamped to at least 1 ms so the speed division below never divides by zero
                    // when a response arrives within the same millisecond.
                    long totalTime = Math.max(1, System.currentTimeMillis() - start);
                    boolean success = rep != null && rep.getState() == 200 && rep.getStrA() != null;
                    // Size is the UTF-8 length of the response text; a failed request counts as 0
                    // bytes and therefore 0 KB/s.
                    long bytes = success ? rep.getStrA().getBytes(StandardCharsets.UTF_8).length : 0;
                    // KB/s
                    int speed = (int) (bytes * 1000 / 1024 / totalTime);
                    Logger.logError(TAG, "测速 " + testUrl + " : " + speed + "KB/s, " + totalTime + "ms");

                    Map<String, Object> properties = new HashMap<>();
                    properties.put("speed_type", speedType == null ? "" : speedType);
                    properties.put("url", testUrl);
                    properties.put("result", success ? 1 : 0);
                    properties.put("speed", speed);
                    properties.put("total_time", totalTime);
                    properties.put("vpn_status", vpnConnected ? 1 : 0);
                    properties.put("smart_mode", smartMode ? 1 : 0);
                    AnalyticsUtil.trackEvent(context, "SpeedTest", properties);

                    if (handler != null) {
                        // what is 1 on success and 0 otherwise; arg1 carries the speed and obj the
                        // address, so a receiver can tell results apart when several addresses are
                        // tested.
                        handler.obtainMessage(success ? 1 : 0, speed, 0, testUrl).sendToTarget();
                    }
                }
            }
        });
    }

    /**
     * 本地保存的测速接口数据：{status, msg, fields: {urls: [...]}}
     */
    private List<String> getSavedUrls() {
        List<String> urls = new ArrayList<>();
        String content = Utils.getStringPreference(context, Constants.speedUrlKey, "");
        if (TextUtils.isEmpty(content)) {
            return urls;
        }
        try {
            // A missing "fields" object or "urls" array gives an empty list, and blank entries are
            // skipped. A parse error is logged and the entries collected so far are returned.
            JSONObject fields = new JSONObject(content).optJSONObject("fields");
            JSONArray array = fields == null ? null : fields.optJSONArray("urls");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    if (!TextUtils.isEmpty(array.optString(i))) {
                        urls.add(array.optString(i));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, "测速地址解析失败");
        }
        return urls;
    }
}
