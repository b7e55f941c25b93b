/*
 * Static helpers that keep the signed-in account's state in app preferences and in the UserSession
 * singleton. buildLoginParams assembles the login request. After a successful login,
 * saveLoginFields hands the server Fields to saveUserFields, which stores token, user id, password
 * digest and VIP state; clearLoginData resets the same keys and the session cache. The same
 * preferences also hold check-in progress, VPN authorization as JSON (plain, plus an encrypted
 * free-use copy), server-supplied config and pay resources. Switch-based maps translate share
 * platforms to server codes and label resources.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.text.TextUtils;

import cc.dorledex.major.R;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.ServerDomain;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.jni.JNI;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.wifiin.inesdk.sdkEntity.ConnectParam;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AccountUtil {

    // ================================================公共方法=====================================================

    private static String tag = AccountUtil.class.getSimpleName();

    /**
     * Builds the login request map from the given credentials plus device and app details. The MAC
     * address is read twice, once for "mac" and once as input to the native verify code. Signature
     * and certification come from native calls on the same context. promoPlatformCode falls back
     * to "100000000" when the UMENG_CHANNEL meta-data is missing.
     */
    public static Map<String, Object> buildLoginParams(Context context, String openId, String password, String loginType) {
        // Taken once so that the "time" field and the verify code computed from it below describe
        // the same instant; reading the clock twice could make them differ.
        String time = TimeUtils.formatCurrentTimestamp();

        Map<String, Object> params = new HashMap<>();
        params.put("openId", openId);
        params.put("loginType", loginType);
        params.put("password", password);
        params.put("imei", "");// imei 传空
        params.put("mac", DeviceUtil.getMacAddress(context));
        params.put("os", "ANDROID");
        params.put("edition", "MAJOR");
        params.put("osVersion", DeviceUtil.getOsVersion(context));
        params.put("deviceType", DeviceUtil.getDeviceType());
        params.put("clientVersion", DeviceUtil.getVersionName(context));
        params.put("promoPlatformCode", AppStateUtils.getMetaDataString(context, "UMENG_CHANNEL", "100000000"));
        params.put("manufacture", DeviceUtil.getManufacturer());
        params.put("time", time);
        params.put("verify", JNI.getInstance().getVerifyCode(DeviceUtil.getMacAddress(context), time));
        params.put("Signature", JNI.getInstance().getKeyHash(context));
        params.put("certification", JNI.getInstance().getCertification(context));
        params.put("packageName", context.getPackageName());
        params.put("appId", "3");
        params.put("lang", Utils.getLanguageCode(context));

        return params;
    }

    /**
     * 登录成功后返回的必要参数进行保存 -- 只能用于登录成功的结果保存
     *
     * @param context
     * @param fields
     */
    public static void saveLoginFields(Context context, Fields fields, String pass) {
        Logger.logError(tag, "要保存的用于信息：" + fields);

        // A null context or null fields makes the whole save a no-op, and the session keeps its
        // previous values.
        if (context == null || fields == null) {
            return;
        }

        // 用户信息保存
        saveUserFields(context, fields, pass);

        // 刷新缓存数据
        UserSession.getInstance().setLoginType(context, fields.getLoginType());
        // Written only here and not in saveUserFields, so a call to saveUserFields alone leaves
        // login_open_id as it was; clearLoginData blanks it.
        Utils.setStringPreference(context, "login_open_id", fields.getOpenId());
    }

    /**
     * 用户信息保存
     *
     * @param context context
     * @param fields  用户信息集合
     * @param pass    密码 - 如果没有，可以传null
     */
    public static void saveUserFields(Context context, Fields fields, String pass) {
        if (context == null || fields == null) {
            return;
        }

        // Only a non-empty token is passed on, so a response without a token keeps the current
        // one.
        if (fields.getToken() != null && fields.getToken().length() > 0) {
            UserSession.getInstance().setToken(context, fields.getToken());
        }

        // Always called, but UserSession.setUserId persists only positive ids. Because getUserId
        // rereads login_user_id whenever its cache is not positive, an id of 0 here still reports
        // the previously stored id.
        UserSession.getInstance().setUserId(context, fields.getUserId());

        // Null and passwords shorter than six characters are not stored; setPassword keeps a
        // salted digest, not the text.
        if (pass != null && pass.length() >= 6) {
            UserSession.getInstance().setPassword(context, pass);
        }

        // The VIP flag goes through UserSession (cache plus user_is_vip), while the end time goes
        // straight to its own preference.
        UserSession.getInstance().setVip(context, fields.isVip());
        Utils.setLongPreference(context, "user_vip_end_time", fields.getVipEndTime());
    }

    /**
     * 清除登录数据
     *
     * @param context
     */
    public static void clearLoginData(Context context) {
        if (context == null) {
            return;
        }

        // The preferences are written directly because the UserSession setters below skip
        // persistence for empty or zero values: setUserId(0), setToken("") and setLoginType(0)
        // only change the cache. Every getter falls back to its preference when the cache is empty
        // or zero, so blanking both sides makes later reads find nothing.
        Utils.setStringPreference(context, "login_token", "");
        Utils.setLongPreference(context, "login_user_id", 0L);
        Utils.setStringPreference(context, "login_user_name", "");
        Utils.setStringPreference(context, "login_user_pass", "");
        Utils.setIntPreference(context, "login_type", 0);
        Utils.setStringPreference(context, "login_open_id", "");

        // Resets the cached fields; setVip is the one call here that also writes its preference
        // (user_is_vip), and setAuthorityUpdateTime changes only the cache.
        UserSession.getInstance().setUserName(context, "");
        UserSession.getInstance().setUserId(context, 0L);
        UserSession.getInstance().setToken(context, "");
        UserSession.getInstance().setAuthorityUpdateTime(0L);
        UserSession.getInstance().setPassword(context, "");
        UserSession.getInstance().setVip(context, false);
        UserSession.getInstance().setLoginType(context, 0);

        Utils.setIntPreference(context, "unread_count", 0);
        // Blanks the message and both counters, so hasCheckInProgress returns false afterwards.
        clearCheckInRule(context);  // 同步重置签到信息
        Utils.setLongPreference(context, "next_check_in_time", 0L);// 下次可以检查的时间清空
        Utils.setStringPreference(context, "vpn_authority_info", "");// VPN授权信息也连带清除

        // 用户属性列表也清除
        Utils.setStringPreference(context, "key_user_property_list", "");
    }

    /**
     * 检测是否有登录用户
     *
     * @param context
     * @return
     */
    public static boolean hasLoginUser(Context context) {
        // Reads the preference directly and skips the UserSession cache; it agrees with isLoggedIn
        // because setUserId persists every positive id.
        return Utils.getLongPreference(context, "login_user_id", 0L) > 0L;
    }

    /**
     * 游客账号的密码：每个游客邮箱在本机随机生成一个并保存，注册、再次登录和绑定邮箱都用它
     *
     * @param guestEmail 游客邮箱
     * @return 该游客邮箱的密码
     */
    public static String getGuestPassword(Context context, String guestEmail) {
        // One preference key per guest email, so each email keeps its own password; a null email
        // becomes the literal suffix "null".
        String key = "guest_user_pass_" + guestEmail;
        String password = Utils.getStringPreference(context, key, "");
        // Generated only on first use: 130 random bits written in base 32 give at most 26
        // characters (130 / 5). The result is stored so that later calls return the same string.
        if (TextUtils.isEmpty(password)) {
            password = new BigInteger(130, new SecureRandom()).toString(32);
            Utils.setStringPreference(context, key, password);
        }
        return password;
    }

    /**
     * 保存签到规则信息
     *
     * @param data 签到规则信息
     */
    public static void saveCheckInRule(Context context, ServiceData data) {
        // An empty message means no rule, so nothing is written and earlier progress stays. data
        // itself must not be null, because getMsg is called on it.
        if (TextUtils.isEmpty(data.getMsg())) {
            return;
        }

        Utils.setStringPreference(context, "Check_in_gift_rule_msg", data.getMsg());

        Fields fields = data.getFields();

        // Progress is stored only when the award target is positive. Check_in_process_mem holds
        // continuous check-ins and Check_in_process_deno the award target, the pair
        // hasCheckInProgress reads; e.g. 3 continuous of 7 stores 3 and 7.
        if (fields != null && fields.getAwardCheckins() > 0) {
            Utils.setIntPreference(context, "Check_in_process_mem", data.getFields().getContinuousCheckins());
            Utils.setIntPreference(context, "Check_in_process_deno", data.getFields().getAwardCheckins());
        }
    }

    /**
     * 清除签到规则
     *
     * @param context
     */
    public static void clearCheckInRule(Context context) {
        Utils.setStringPreference(context, "Check_in_gift_rule_msg", "");
        Utils.setIntPreference(context, "Check_in_process_mem", 0);
        Utils.setIntPreference(context, "Check_in_process_deno", 0);
    }

    /**
     * 判断是否有正在奖励中的签到
     *
     * @return true-当前有奖励中的签到，false-当前没有奖励中的签到
     */
    public static boolean hasCheckInProgress(Context context) {
        String msg = Utils.getStringPreference(context, "Check_in_gift_rule_msg", "");
        int numerator = Utils.getIntPreference(context, "Check_in_process_mem", 0);
        int denominator = Utils.getIntPreference(context, "Check_in_process_deno", 0);

        // All three must hold, so a saved message with progress 0/7 counts as no check-in in
        // progress.
        return !TextUtils.isEmpty(msg) && numerator > 0 && denominator > 0;
    }

    /**
     * 保存VPN授权信息
     *
     * @param context 上下文
     * @param fields  授权信息
     */
    public static void saveVpnAuthority(Context context, Fields fields) {
        // Copies only auth key, flow limit, current flow and token into a ConnectParam and stores
        // it as JSON under vpn_authority_info. getVpnAuthority reads that key back and
        // clearLoginData blanks it.
        if (fields == null) {
            return;
        }

        ConnectParam author = new ConnectParam();
        author.setAuthKey(fields.getAuthKey());
        author.setFlowLimit(fields.getFlowLimit());
        author.setFlowCurrent(fields.getFlowCurrent());
        author.setToken(fields.getToken());

        Utils.setStringPreference(context, "vpn_authority_info", JsonUtils.toJson(author));

    }

    /**
     * 获取VPN授权码信息
     *
     * @param context
     * @return
     */
    public static ConnectParam getVpnAuthority(Context context) {
        String json = Utils.getStringPreference(context, "vpn_authority_info", "");

        // 授权信息含密钥，不写入日志
        Logger.logError(tag, "存储的author" + (TextUtils.isEmpty(json) ? "" : "[hidden]"));
        // An empty preference gives null without calling the parser.
        ConnectParam connectParam = TextUtils.isEmpty(json) ? null : JsonUtils.fromJsonSafe(json, ConnectParam.class);
        return connectParam;
    }

    /**
     * 判断时候是有效的
     *
     * @param vpnAuthority
     * @return
     */
    public static boolean isAuthorityValid(ConnectParam vpnAuthority) {
        // Valid means non-null with both a non-empty token and a non-empty auth key; flow values
        // are not checked, so the null result of getVpnAuthority can be passed straight in.
        return vpnAuthority != null && (!TextUtils.isEmpty(vpnAuthority.getToken()) && !TextUtils.isEmpty(vpnAuthority.getAuthKey()));
    }

    //================================================免费使用时长=====================================================

    public static ConnectParam saveFreeVpnAuthority(Context context, Fields fields) {
        // Always returns a ConnectParam, never null. When fields is null or the key or token is
        // empty, it returns an empty one and leaves the stored value unchanged, so callers test
        // the result with isAuthorityValid.
        ConnectParam author = new ConnectParam();

        if (fields == null) return author;

        if (TextUtils.isEmpty(fields.getAuthKey()) || TextUtils.isEmpty(fields.getToken())) {
            return author;
        }

        author.setAuthKey(fields.getAuthKey());
        author.setToken(fields.getToken());

        // Only auth key and token are kept. The JSON is encrypted with Utils.encrypt(value, false,
        // 1), and getFreeVpnAuthority must decrypt with the same arguments.
        String value = JsonUtils.toJson(author);
        if (!TextUtils.isEmpty(value)) {
            Utils.setStringPreference(context, "free_vpn_authority_info", Utils.encrypt(value, false, 1));
        }

        return author;
    }


    /**
     * Returns null for a null context or when nothing is stored; otherwise it decrypts with the
     * arguments used when saving and parses the JSON. clearLoginData does not touch this key, so
     * it survives logout.
     */
    public static ConnectParam getFreeVpnAuthority(Context context) {
        if (context == null) {
            return null;
        }
        String value = Utils.getStringPreference(context, "free_vpn_authority_info", "");
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String decryptValue = Utils.decrypt(value, false, 1);
        return JsonUtils.fromJsonSafe(decryptValue, ConnectParam.class);
    }

    /**
     * 保存服务器传回来的配置
     *
     * @param fields
     */
    public static void saveServerConfig(Context context, Fields fields) {
        // 默认缓存数据全部统一处理
        if (context == null || fields == null) {
            return;
        }

        // Each null text is stored as "", so a field missing from a response overwrites the
        // earlier value with empty rather than keeping it.
        String qqGroupNum = fields.getCustomServiceQQGroup();
        String qqGroupKey = fields.getCustomServiceQQGroupKey();
        String payWay = fields.getPayPlatforms();
        String defaultQQNum = fields.getCustomServiceQQ();
        String serverDomain = fields.getDomain();

        Utils.setStringPreference(context, "qq_group_num_qq", qqGroupNum == null ? "" : qqGroupNum);
        Utils.setStringPreference(context, "qq_group_num_key", qqGroupKey == null ? "" : qqGroupKey);
        Utils.setStringPreference(context, "qq_custom_qq", defaultQQNum == null ? "" : defaultQQNum);
        Utils.setStringPreference(context, "pay_way_order", payWay == null ? "" : payWay);

        // 服务器域名动态获取
        if (!TextUtils.isEmpty(serverDomain)) {
            // The domain field is itself a JSON string. Only a non-null result with a non-empty ws
            // value replaces the server host; otherwise the current host stays.
            ServerDomain serverDomainEntity = JsonUtils.fromJsonSafe(serverDomain, ServerDomain.class);
            if (serverDomainEntity != null && !TextUtils.isEmpty(serverDomainEntity.getWs())) {
                UserSession.getInstance().setServerHost(context, serverDomainEntity.getWs());
            }
        }
    }

    /**
     * The update time is written for any non-null fields, even without a key, so it marks the last
     * response rather than the last key change. The public key is stored only when present,
     * encrypted with the same Utils.encrypt arguments as the free VPN authority.
     */
    public static void savePayResource(Context context, Fields fields) {
        if (fields == null) {
            return;
        }

        // 支付资源更新时间
        Utils.setLongPreference(context, "key_pay_resource_update", System.currentTimeMillis());

        // 保存google公钥
        if (!TextUtils.isEmpty(fields.getGooglePublicKey())) {
            Utils.setStringPreference(context, "key_pay_google_public_key", Utils.encrypt(fields.getGooglePublicKey(), false, 1));
        }
    }

    /**
     * 分享渠道转服务器渠道号
     *
     * @param platform
     */
    public static int shareMediaToCode(SHARE_MEDIA platform) {
        // Maps four platforms to the codes 2, 5, 6 and 7, and any other platform to 0;
        // codeToShareMedia is the inverse for those four codes. A null platform throws
        // NullPointerException in the switch.
        int code = 0;
        switch (platform) {
            case QQ:
                code = 2;
                break;
            case WEIXIN:
                code = 5;
                break;
            case GOOGLEPLUS:
                code = 6;
                break;
            case FACEBOOK:
                code = 7;
                break;
        }
        return code;
    }

    /**
     * 渠道标记转分享渠道
     *
     * @param code
     */
    public static SHARE_MEDIA codeToShareMedia(int code) {
        // Unknown codes, including the 0 that shareMediaToCode returns for other platforms, give
        // null.
        SHARE_MEDIA shareMedia = null;
        switch (code) {
            case 2:
                shareMedia = SHARE_MEDIA.QQ;
                break;
            case 5:
                shareMedia = SHARE_MEDIA.WEIXIN;
                break;
            case 6:
                shareMedia = SHARE_MEDIA.GOOGLEPLUS;
                break;
            case 7:
                shareMedia = SHARE_MEDIA.FACEBOOK;
                break;
        }
        return shareMedia;
    }

    public static int shareNameRes(int code) {
        // Only codes 6 and 7 have their own label; every other code, including 2 and 5, falls back
        // to the app name.
        int res = R.string.app_name;
        switch (code) {
            case 6:
                res = R.string.ac_goolge;
                break;
            case 7:
                res = R.string.ac_facebook;
                break;
        }
        return res;
    }


    //==============================================智能开关==============================================

    public static boolean isSmartModelSwitchOn(Context context) {
        // Reads only the stored flag, which is false when it has never been set.
        return Utils.getBooleanPreference(context, "smartmodels_switch_b", false);
    }

}
