/*
 * Process-wide singleton that caches the logged-in user's state and other runtime data, backed by
 * app preferences. Each user field follows one pattern: the setter updates memory and persists
 * only values that look valid, and the getter rereads the preference whenever the cache is empty,
 * zero or too short, so a cleared cache falls back to what is stored. Passwords are kept as a
 * salt:digest pair made with PBKDF2 and checked by isPassword. The object also holds VPN line
 * lists as JSON, ad placement timestamps and values, and one interstitial ad whose listener
 * reports load and show events to analytics.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.callback.AdsLoadsSuccesSpl;
import cc.dorledex.major.entity.VpnLine;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import in.ads.AdError;
import in.ads.AdsConst;
import in.ads.InterstitialAds;
import in.ads.InterstitialAdsListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/**
 * 用户会话，适用于所有的和登录知否挂钩的，登录后一串缓存数据集合，登出后统一清除
 */
public class UserSession {
    private String tag =   UserSession.class.getSimpleName();

    private UserSession() { }

    private static UserSession instance = null;

    /**
     * Creates the single instance on first call; every caller then shares its cached fields.
     */
    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }

        return instance;
    }

    // 白名单管理
    private List<VpnLine> chinaLines; // 中国线路
    private List<VpnLine> otherLines;// 其它线路
    /**
     * Memory-only values with no preference behind them, so they reset when the process restarts.
     */
    private long shopRootCategoryId;
    private long vipRootCategoryId;
    private long retryTime;

    // 广告植入缓存池
    private Map<String, Long> placementTimestamps = new HashMap<String, Long>();

    /**
     * Filled by putAdValue and read by getAdValue; kept in memory only.
     */
    private Map<Long, String> adValues = new HashMap<Long, String>();// 位置ID和价值的映射

    /**
     * Set by refreshTimestamp and both stored by markPlacement and compared by isPlacementFresh;
     * it is 0 until the first refresh.
     */
    private long currentTimestamp = 0L;// 当前时间戳

    /**
     * Cached copies of the login preferences. The getters treat 0, false, null or short strings as
     * not loaded and reread the stored value.
     */
    private long userId = 0;// 用户ID
    private String token;// token
    private boolean vip;// 是否VIP
    private String savedUserName;
    private String savedPassword;
    private String userName;
    private String password;
    private int loginType;// 登录类型
    /**
     * Changed by setAuthorityUpdateTime only in memory; getAuthorityUpdateTime reads
     * next_time_authority_update when this is not positive.
     */
    private long authorityUpdateTime;// 下次更新vpn授权时间的时间戳
    private String serverHost;// 需要使用的服务器域名

    /**
     * 获取userid
     *
     * @param context
     * @return
     */
    public Long getUserId(Context context) {
        // Any value not above zero triggers a read of login_user_id. So after setUserId(0) the
        // stored id comes back, unless the preference was also set to 0, as clearLoginData does.
        if (this.userId <= 0) {
            this.userId = Utils.getLongPreference(context, "login_user_id", 0L);
            Logger.logVerbose(this.tag, "数据库中读取userid=" + this.userId);
        }
        Logger.logVerbose(this.tag, "缓存总读取userid=" + this.userId);
        return this.userId;
    }

    /**
     * 设置userid
     *
     * @param context
     * @param userId
     */
    public void setUserId(Context context, long userId) {
        // Zero or negative ids change only the cache.
        if (userId > 0) {
            Utils.setLongPreference(context, "login_user_id", userId);
        }
        this.userId = userId;
    }

    public String getToken(Context context) {
        // A token shorter than 5 characters counts as not loaded and is reread from login_token.
        if (this.token == null || this.token.length() < 5) {
            this.token = Utils.getStringPreference(context, "login_token", "");
        }

        return this.token;
    }

    public void setToken(Context context, String token) {
        // Persisted only when longer than 5 characters; e.g. "" or a 5-character token changes
        // only the cached value.
        if (token != null && token.length() > 5) {
            Utils.setStringPreference(context, "login_token", token);
        }
        this.token = token;
    }

    public boolean isVip(Context context) {
        // Only a cached false triggers a read, so once true is cached it stays until setVip
        // changes it.
        if (!this.vip) {
            this.vip = Utils.getBooleanPreference(context, "user_is_vip", false);
        }

        return this.vip;
    }

    /**
     * Returns -1 when not logged in, 1 for a VIP and 0 otherwise; the login check comes first, so
     * VIP state is ignored while logged out.
     */
    public int getLoginStatus(Context context) {
        if (!isLoggedIn(context)) {// 未登录
            return -1;
        } else if (isVip(context)) {// 登录vip
            return 1;
        } else {// 登录,并非VIP
            return 0;
        }
    }

    public void setVip(Context context, boolean isVip) {
        // Unlike the other setters, this one always persists, so false is written too.
        this.vip = isVip;

        // 在修改VIP的时候，同步写数据库
        Utils.setBooleanPreference(context, "user_is_vip", isVip);
    }

    public long getAuthorityUpdateTime(Context context) {
        if (this.authorityUpdateTime <= 0L) {
            this.authorityUpdateTime = Utils.getLongPreference(context, "next_time_authority_update", 0L);
        }

        return this.authorityUpdateTime;
    }

    public void setAuthorityUpdateTime(long authorityUpdateTime) {
        this.authorityUpdateTime = authorityUpdateTime;
    }

    public void setPassword(Context context, String password) {
        // Each call draws a fresh random 64-bit salt written as hex (up to 16 characters), so
        // storing one password twice gives two different strings. An empty or null password skips
        // hashing and persistence and sets only the cache. If hashing fails, the "" from
        // digestPassword is what gets stored.
        if (!TextUtils.isEmpty(password)) {
            // 只存密码的加盐摘要，不存能读回的明文
            password = digestPassword(Long.toHexString(new SecureRandom().nextLong()), password);
            Utils.setStringPreference(context, "login_user_pass", password);
        }

        this.password = password;
    }

    /**
     * 获取最近一次登录用户的密码摘要（盐:摘要），用 isPassword 核对
     *
     * @param context
     * @return
     */
    public String getPassword(Context context) {
        // Values under 6 characters count as not loaded; a stored digest is longer, since the
        // Base64 of a 32-byte key alone is 44 characters.
        if (TextUtils.isEmpty(this.password) || this.password.length() < 6) {
            this.password = Utils.getStringPreference(context, "login_user_pass", "");
        }
        return this.password;
    }

    /**
     * 核对是否为最近一次登录用户的密码
     */
    public boolean isPassword(Context context, String password) {
        // The salt is the text before the first colon; the given password is hashed with it and
        // the whole salt:digest string is compared.
        String saved = getPassword(context);
        int colon = saved.indexOf(':');
        // A non-empty saved value with no colon is compared as plain text; on a match it is
        // replaced through setPassword by a fresh digest and true is returned.
        if (colon < 0 && !saved.isEmpty() && saved.equals(password)) {
            // 旧版本存的明文：核对一致后换成摘要
            setPassword(context, password);
            return true;
        }
        // colon > 0 rejects a value starting with ':' and, together with the branch above, an
        // empty saved value never matches.
        return colon > 0 && saved.equals(digestPassword(saved.substring(0, colon), password));
    }

    /**
     * PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key, salted with the UTF-8 bytes of
     * the hex salt. The result is the salt, a colon and the Base64 hash without line breaks, the
     * format isPassword splits. Any exception gives "".
     */
    private static String digestPassword(String salt, String password) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public void setUserName(Context context, String userName) {
        // Only a non-empty name is persisted; the cache always takes the argument.
        if (!TextUtils.isEmpty(userName)) {
            Utils.setStringPreference(context, "login_user_name", userName);
        }

        this.userName = userName;
    }

    /**
     * 获取最近一次登录用户名
     *
     * @param context
     * @return
     */
    public String getUserName(Context context) {
        if (TextUtils.isEmpty(this.userName)) {
            this.userName = Utils.getStringPreference(context, "login_user_name", "");
        }

        return this.userName;
    }

    public void setLoginType(Context context, int loginType) {
        // Only positive types are persisted; 0 resets the cache, and getLoginType then rereads
        // login_type.
        if (loginType > 0) {
            Utils.setIntPreference(context, "login_type", loginType);
        }

        this.loginType = loginType;
    }

    public int getLoginType(Context context) {
        if (this.loginType == 0) {
            this.loginType = Utils.getIntPreference(context, "login_type", 0);
        }

        return this.loginType;
    }

    public String getSavedUserName(Context context) {
        if (TextUtils.isEmpty(this.savedUserName)) {
            this.savedUserName = Utils.getStringPreference(context, "login_user_name_copy", "");
        }

        return this.savedUserName;
    }

    public void setSavedUserName(Context context, String savedUserName) {
        // A non-empty name goes to login_user_name_copy and also becomes the current user name
        // through setUserName; empty input changes only the cache.
        if (!TextUtils.isEmpty(savedUserName)) {
            Logger.logError(tag, "setSavedName" + savedUserName);
            Utils.setStringPreference(context, "login_user_name_copy", savedUserName);
            setUserName(context, savedUserName);
        }
        this.savedUserName = savedUserName;
    }

    public String getSavedPassword(Context context) {
        if (TextUtils.isEmpty(this.savedPassword)) {
            this.savedPassword = Utils.getStringPreference(context, "login_user_pass_copy", "");
        }

        return this.savedPassword;
    }

    public void setSavedPassword(Context context, String savedPassword) {
        // A non-empty password clears login_user_pass_copy and is stored through setPassword as a
        // salted digest. The cache is always set to "", so getSavedPassword rereads the
        // preference, which is empty after such a call.
        if (!TextUtils.isEmpty(savedPassword)) {
            // 不留能读回、预填的密码副本（旧版本留下的也清掉），密码只由 setPassword 存其摘要
            Utils.setStringPreference(context, "login_user_pass_copy", "");
            setPassword(context, savedPassword);
        }
        this.savedPassword = "";
    }

    /**
     * 设置中国线路
     */
    public void setChinaLines(Context context, List<VpnLine> chinaLines) {
        // Cache and the stored JSON are replaced together, so getChinaLines does not need to
        // reparse.
        this.chinaLines = chinaLines;
        Utils.setStringPreference(context, "managered_line_china", JsonUtils.toJson(chinaLines));
    }

    /**
     * 从缓存中获取中国白名单线路
     *
     * @param context
     * @return
     */
    public List<VpnLine> getChinaLines(Context context) {
        // Without a context, only the cache can be returned, possibly null.
        if (context == null) {
            return this.chinaLines;
        }

        // The stored JSON is parsed only while the cache is null; an empty preference leaves null.
        if (this.chinaLines == null) {
            String managedChinaLineString = Utils.getStringPreference(context, "managered_line_china", "");
            if (!TextUtils.isEmpty(managedChinaLineString)) {
                chinaLines = JsonUtils.jsonToList(managedChinaLineString, VpnLine[].class);
            }
        }

        return chinaLines;
    }

    /**
     * 设置其它线路
     */
    public void setOtherLines(Context context, List<VpnLine> otherLines) {
        // Same pattern as the China lines, under the managered_line_ohter key.
        this.otherLines = otherLines;
        Utils.setStringPreference(context, "managered_line_ohter", JsonUtils.toJson(otherLines));
    }

    /**
     * 从缓存中获取其它白名单线路
     *
     * @param context
     * @return
     */
    public List<VpnLine> getOtherLines(Context context) {
        if (context == null) {
            return otherLines;
        }

        if (this.otherLines == null) {
            String managedOtherLineString = Utils.getStringPreference(context, "managered_line_ohter", "");
            if (!TextUtils.isEmpty(managedOtherLineString)) {
                otherLines = JsonUtils.jsonToList(managedOtherLineString, VpnLine[].class);
            }
        }

        return otherLines;
    }

    public boolean isLoggedIn(Context context) {
        // Goes through getUserId, so it also consults the preference when the cached id is not
        // positive.
        return getUserId(context) > 0;
    }

    public long getShopRootCategoryId() {
        return shopRootCategoryId;
    }

    public void setShopRootCategoryId(long shopRootCategoryId) {
        this.shopRootCategoryId = shopRootCategoryId;
    }

    public long getVipRootCategoryId() {
        return vipRootCategoryId;
    }

    public void setVipRootCategoryId(long vipRootCategoryId) {
        this.vipRootCategoryId = vipRootCategoryId;
    }

    public long getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(long retryTime) {
        this.retryTime = retryTime;
    }

    /**
     * 增加广告价值
     */
    public void putAdValue(Long placementId, String value) {
        // A repeated placement id replaces the earlier value.
        adValues.put(placementId, value);
    }

    /**
     * 根据广告位ID获取价值
     *
     * @param placementId 广告位ID
     * @return 价值
     */
    public String getAdValue(Long placementId) {
        // Missing ids give "" rather than null; an id stored with a null value still returns null.
        return adValues.containsKey(placementId) ? adValues.get(placementId) : "";
    }

    /**
     * 判断广告位记录的时间戳是否为当前时间戳
     */
    public boolean isPlacementFresh(String placementId) {
        // An empty or null id is never fresh.
        if (TextUtils.isEmpty(placementId)) {
            return false;
        } else {
            // Fresh means markPlacement ran since the latest refreshTimestamp. E.g. refresh at
            // 1000 then mark: fresh; refresh again at 2000: stale until marked again. Before any
            // refresh, both sides are 0, so a marked placement counts as fresh.
            return placementTimestamps.containsKey(placementId) && currentTimestamp == placementTimestamps.get(placementId);
        }
    }

    /**
     * 用当前时间戳标记某个广告位
     */
    public void markPlacement(String placementId) {
        // Stores whatever the current stamp is, without checking the id.
        placementTimestamps.put(placementId, currentTimestamp);
    }

    /**
     * 刷新时间戳
     */
    public void refreshTimestamp() {
        currentTimestamp = System.currentTimeMillis();
    }

    /**
     * 加载广告
     */
    public void loadInterstitialAd(Context context, Map<AdsConst.AdsPlatform, String> params) {
        // The ad object is built once and reused, so params from later calls are ignored until
        // destroyAds sets it back to null.
        if (interstitialAds == null) {// 只有当广告不存在的时候才需要重新构建
            Logger.logError(tag, "广告为空");
            interstitialAds = new InterstitialAds(context, params);
        }

        // A new listener is attached on every call, replacing any listener set with
        // setAdsListener.
        interstitialAds.setListener(new InterstitialAdsListener() {
            // Analytics calls use the application instance rather than the passed context.
            private Context appContext = InVpnApplication.getInstance();

            @Override
            public void onOneStartLoad(String adsPlatform, String placementId, int status) {
                Logger.logError(tag, "onOneStartLoad,plat:" + adsPlatform + ",placeMent" + ":" + placementId + "status:" + status + ",cache:" +
                        UserSession.this);
                // Starts the AdResponse timer that recordAdResponse ends, so request-to-response
                // time is measured for each load.
                SensorsDataAPI.sharedInstance(appContext).trackTimerBegin("AdResponse");

                Map<String, Object> properties = new HashMap<>();
                properties.put("ad_source", adsPlatform);
                properties.put("slot_id", placementId);
                properties.put("status", status);
                AnalyticsUtil.trackEvent(appContext, "AdRequest", properties);
            }

            @Override
            public void onOneLoadFial(String adsPlatform, String placementId, AdError error) {
                Logger.logError(tag, "onOneLoadFial,plat:" + adsPlatform + ",placeMent" + ":" + placementId + ",err:" + error + ",cache:" +
                        UserSession.this);
                // A failure reports its error code as the result text.
                recordAdResponse(adsPlatform, placementId, String.valueOf(error.getCode()));
            }

            @Override
            public void onLoadSuccess(String adsPlatform, String placementId) {
                Logger.logError(tag, "Ads广告 onLoadSuccess,cache:" + UserSession.this);
                // The listener from setAdsLoadListener is told only of successes, and only when
                // one is set.
                if (adsListener != null) {// 当不为空的时候，才执行回调
                    adsListener.onLoadSuccess(adsPlatform, placementId);
                }
                recordAdResponse(adsPlatform, placementId, "Success");
            }

            @Override
            public void onLoadFail(String adsPlatform, String placementId, AdError error) {
            }

            @Override
            public void onShowSuccess(String adsPlatform, String placementId) {
                Logger.logError(tag, "Ads广告 onShowSuccess,cache:" + UserSession.this);
                recordAdShow(adsPlatform, placementId, false);
            }

            @Override
            public void onClick(String adsPlatform) {
            }

            @Override
            public void onClose(String adsPlatform) {

            }

            /**
             * 上报广告加载事件
             * @param adsPlatform 广告平台
             * @param placementId 广告位ID
             * @param result 广告加载结果
             */
            private void recordAdResponse(String adsPlatform, String placementId, String result) {
                // Errors while building the JSON or tracking are logged and swallowed, so an
                // analytics failure does not escape into the ad callback.
                try {
                    Map<String, String> properties = new HashMap<>();
                    properties.put("slot_id", placementId);
                    properties.put("ad_source", adsPlatform);
                    properties.put("result", result);
                    // Ends the AdResponse timer with slot, source and result; on success it starts
                    // the AdDuration timer that recordAdShow ends.
                    SensorsDataAPI.sharedInstance(appContext).trackTimerEnd("AdResponse", new JSONObject(properties));

                    if ("Success".equals(result)) {// 成功的时候才统计实际展示时长
                        SensorsDataAPI.sharedInstance(appContext).trackTimerBegin("AdDuration");
                    }
                } catch (Exception e) {
                    Logger.logError(tag, "uploadAdResponseEvent err");
                    e.printStackTrace();
                }
            }

            /**
             * 上报广告展示事件
             * @param adsPlatform 广告平台
             * @param placementId 广告位ID
             * @param isBackground 是否在后台
             */
            private void recordAdShow(String adsPlatform, String placementId, boolean isBackground) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("ad_source", adsPlatform);// 广告渠道
                properties.put("slot_id", placementId);// 广告位id
                properties.put("is_background", isBackground);// 是否在后台
                AnalyticsUtil.trackEvent(appContext, "AdShow", properties);

                // Ends AdDuration with the same properties sent in the AdShow event.
                SensorsDataAPI.sharedInstance(appContext).trackTimerEnd("AdDuration", new JSONObject(properties));
            }
        });

        interstitialAds.load(-257L);
    }

    private InterstitialAds interstitialAds;

    public InterstitialAds getInterstitialAds() {
        return interstitialAds;
    }

    private AdsLoadsSuccesSpl adsListener;

    public void setAdsLoadListener(AdsLoadsSuccesSpl listener) {
        this.adsListener = listener;
    }

    public void setAdsListener(InterstitialAdsListener listener) {
        // Has no effect before loadInterstitialAd has created the ad, and the next
        // loadInterstitialAd call replaces this listener.
        if (interstitialAds != null) {
            interstitialAds.setListener(listener);
        }
    }

    /**
     * 销毁广告
     */
    public void destroyAds() {
        if (interstitialAds != null) {
            // Clearing the field lets the next loadInterstitialAd build a new ad from its params.
            interstitialAds.destroy();
            interstitialAds = null;
        }
    }

    /**
     * 获取服务器域名
     */
    public String getServerHost(Context context) {
        // The cache is filled from server_dynamic_host when empty.
        if (TextUtils.isEmpty(serverHost)) {
            serverHost = Utils.getStringPreference(context, "server_dynamic_host", "");
        }

        if(TextUtils.isEmpty(serverHost)){
            // With nothing stored, a fixed default is returned without being cached, chosen by
            // whether logging is enabled.
            return Logger.isLoggingEnabled() ? "https://devws.vpnservice.example/" : "https://ws.vpnservice.example/";
        }

        return serverHost;
    }

    public void setServerHost(Context context, String serverHost) {
        // Empty values are ignored, so the host cannot be cleared here and stays until replaced.
        if (!TextUtils.isEmpty(serverHost)) {
            this.serverHost = serverHost;
            Utils.setStringPreference(context, "server_dynamic_host", serverHost);
        }
    }
}
