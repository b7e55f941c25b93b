/*
 * Static helpers that the rest of the app calls directly: typed access to one private "config"
 * preferences file, which most other helpers build on; language choice from the stored setting or
 * the system locale; account and message checks; selected-line and rule lookup through
 * VpnLineManager and the local database; encryption through the JNI singleton; and payment-method
 * labels. Several helpers save a value and then send a broadcast, in that order, so receivers
 * already read the new value.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.widget.EditText;

import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.db.DbUtils;
import cc.dorledex.major.entity.AppInfo;
import cc.dorledex.major.entity.MessageDetail;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.entity.VpnLineName;
import cc.dorledex.major.jni.JNI;
import cc.dorledex.major.service.RefreshAuthorityInfoService;
import cc.dorledex.major.service.VpnNotifyService;
import cc.dorledex.major.ui.vpnline.VpnLineManager;

import com.wifiin.inesdk.INEControler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 通用工具：本地配置、语言、账号、线路、加解密
 */
public class Utils {

    private static final String tag = Utils.class.getSimpleName();

    // ================================================本地配置=====================================================

    private static SharedPreferences preferences(Context context) {
        // Every getter and setter shares this one private file, so a key must always be read with
        // the same type it was written with. apply changes the in-memory value at once and writes
        // to disk in the background.
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static String getStringPreference(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void setStringPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static long getLongPreference(Context context, String key, long defValue) {
        return preferences(context).getLong(key, defValue);
    }

    public static void setLongPreference(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static int getIntPreference(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static void setIntPreference(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    // ================================================语言=====================================================

    /**
     * 当前使用的语言编号：用户选择的语言，未选择（或自动）时按系统语言，不支持的系统语言用英语
     */
    public static String getLanguageCode(Context context) {
        String language = getStringPreference(context, Constants.languageKey, "");
        // An empty stored value and langAuto both fall through to the system locale.
        if (!TextUtils.isEmpty(language) && !Constants.langAuto.equals(language)) {
            return language;
        }

        // Examples: "zh_Hant_TW" or "zh_HK" give "tw", "zh_CN" gives "zh", "pt_BR" gives "pt", and
        // "de_DE" or a locale shorter than two characters gives "en".
        String system = InVpnApplication.currentLocale;
        if (system.startsWith("zh")) {
            // 繁体（台湾、香港、澳门）用 tw
            return system.contains("Hant") || system.startsWith("zh_TW") || system.startsWith("zh_HK")
                    || system.startsWith("zh_MO") ? "tw" : "zh";
        }
        String code = system.length() >= 2 ? system.substring(0, 2) : "";
        return Arrays.asList("ru", "pt", "fa", "th", "ar", "vi", "ja").contains(code) ? code : "en";
    }

    /**
     * 把当前语言应用到界面资源
     */
    public static void applyLanguage(Context context) {
        String code = getLanguageCode(context);
        Locale locale;
        // Only the two Chinese codes need a country; every other code becomes a language-only
        // Locale, such as new Locale("ja").
        if ("zh".equals(code)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if ("tw".equals(code)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            locale = new Locale(code);
        }

        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // The configuration is changed in place and pushed back into the same Resources, so
        // strings loaded from this context afterwards use the new locale.
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // ================================================账号=====================================================

    public static boolean isValidEmail(String email) {
        // A null address returns false instead of reaching the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 密码输入框不显示明文
     */
    public static void maskPassword(EditText editText) {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * 是否为应用生成的游客账号（不是用户自己的邮箱）
     */
    public static boolean isSpeedInAccount(String account) {
        // True only for a non-null account that ends with the fixed guest suffix.
        return account != null && account.endsWith("-guest@mail.example");
    }

    /**
     * 登录成功后通知各界面刷新用户信息
     */
    public static void onUserLogin(Context context) {
        context.sendBroadcast(new Intent(Constants.userInfoChangeAction));
    }

    /**
     * 在后台刷新VIP的VPN授权
     */
    public static void refreshAuthority(Context context) {
        context.startService(new Intent(context, RefreshAuthorityInfoService.class));
    }

    /**
     * 保存的版本标记是否为当前版本
     */
    public static boolean isCurrentVersion(String versionFlag, Context context) {
        return TextUtils.equals(versionFlag, DeviceUtil.getVersionName(context));
    }

    public static boolean isOlderThanOneDay(long time) {
        // The comparison is strictly greater, so a time exactly one day old, or a time in the
        // future, returns false.
        return System.currentTimeMillis() - time > Constants.oneDayMillis;
    }

    /**
     * 微信分享配置：分享SDK的替身不需要微信的应用配置
     */
    public static void initWeixinShare() {
        Logger.logVerbose(tag, "weixin share app id:" + Constants.weixinAppId);
    }

    // ================================================消息=====================================================

    /**
     * 本地已读的消息ID
     */
    public static List<Long> getReadMessageIds(Context context) {
        // Never returns null: when nothing is saved or JsonUtils yields null, a new empty list is
        // returned.
        List<Long> ids = JsonUtils.jsonToList(getStringPreference(context, Constants.readMsgListKey, ""), Long[].class);
        return ids == null ? new ArrayList<Long>() : ids;
    }

    /**
     * 统计未读消息数（服务器未读且本地未读），保存并通知界面
     */
    public static void updateUnreadCount(Context context, List<MessageDetail> messages, List<Long> readIds) {
        int count = 0;
        for (MessageDetail message : messages) {
            // A message counts only if the server has not marked it read (getRead() is not 1) and
            // its id is absent from readIds. For example, three messages with one read on the
            // server and another in readIds give 1.
            if (message.getRead() != 1 && !readIds.contains(message.getId())) {
                count++;
            }
        }
        // The count is stored before the broadcast, so receivers that read unreadCountKey see the
        // new value.
        setIntPreference(context, Constants.unreadCountKey, count);
        context.sendBroadcast(new Intent(Constants.msgCountAction));
    }

    // ================================================线路=====================================================

    /**
     * 用户最近一次选中的线路，没有时为null
     */
    public static VpnLine getSelectedLine(Context context) {
        return JsonUtils.fromJsonSafe(getStringPreference(context, Constants.selectedLineObjKey, ""), VpnLine.class);
    }

    public static void saveSelectedLine(Context context, VpnLine line) {
        // The line is saved before ACTION_SELECT_LINE is broadcast, so receivers that call
        // getSelectedLine read the new line.
        setStringPreference(context, Constants.selectedLineObjKey, JsonUtils.toJson(line));
        context.sendBroadcast(new Intent(VpnNotifyService.ACTION_SELECT_LINE));
    }

    /**
     * 全部线路（国内和境外）
     */
    public static List<VpnLine> getManagedLines(Context context) {
        VpnLineManager manager = VpnLineManager.getInstance();
        // Cached lines are loaded first so both getLines calls have data. The result is a new
        // list, with "fragmentA" lines first, so adding the second tab's lines leaves the
        // manager's own list untouched.
        manager.loadCachedLines(context);
        List<VpnLine> lines = new ArrayList<>(manager.getLines("fragmentA"));
        lines.addAll(manager.getLines(VpnLineManager.fragmentBTag));
        return lines;
    }

    /**
     * 线路不是用户手动选择的（自动选线）
     */
    public static boolean isNotUserTab(Context context) {
        // An unset tab defaults to tabOther, so this returns true before any choice is made; the
        // comparison ignores case.
        return !VpnLineManager.tabUser.equalsIgnoreCase(getStringPreference(context, Constants.autoSelectTabKey, VpnLineManager.tabOther));
    }

    /**
     * 线路在当前语言下的名称
     */
    public static String getLineName(Context context, List<VpnLineName> lineNames) {
        // Only an exact code match counts, such as "tw" against "tw". There is no fallback to
        // another language, and no match gives an empty string.
        String language = getLanguageCode(context);
        for (VpnLineName name : lineNames) {
            if (language.equals(name.getLanguage())) {
                return name.getName();
            }
        }
        return "";
    }

    /**
     * 重置智能模式：关闭智能分流，恢复默认规则
     */
    public static void resetSmartModels(Context context) {
        setBooleanPreference(context, Constants.smartModelsSwitchKey, false);
    }

    /**
     * 选中线路的规则文件内容：智能模式用线路规则，否则用默认规则；没有下载到时为空
     */
    public static String getVpnRule(Context context, INEControler controller) {
        VpnLine line = getSelectedLine(context);
        if (line == null) {
            return "";
        }
        // The smart-mode switch decides which of the selected line's two rule URLs is looked up in
        // the local database.
        String url = AccountUtil.isSmartModelSwitchOn(context) ? line.getRuleUrl() : line.getDefaultRuleUrl();
        String rule = new DbUtils(context, Constants.dbPathFormat).getLineRuleFile(url).getRuleFile();
        return rule == null ? "" : rule;
    }

    /**
     * 加速应用列表改变后交给VPN：只有这些应用走VPN
     */
    public static void applyAppFilterRule(Context context, INEControler controller, List<AppInfo> apps) {
        Logger.logError(tag, "加速应用数量:" + apps.size());
        List<String> packageNames = new ArrayList<>();
        for (AppInfo app : apps) {
            // Package names keep the order of apps; an empty list hands an empty filter to the
            // controller.
            packageNames.add(app.getPackageName());
        }
        controller.setAppFilter(packageNames);
    }

    // ================================================加解密=====================================================

    public static String encrypt(String source, boolean gzip, int sceneType) {
        // The gzip flag and sceneType are passed straight through to the JNI singleton in both
        // directions.
        return JNI.getInstance().getEncrypt(source, gzip, sceneType);
    }

    public static String decrypt(String source, boolean gzip, int sceneType) {
        return JNI.getInstance().getDecrypt(source, gzip, sceneType);
    }

    // ================================================支付方式=====================================================

    public static String getPayDisplayName(String payWay) {
        if (payWay == null) {
            return "";
        }
        // Matching is exact and case-sensitive, so "paypal" or any unknown value gives an empty
        // label, the same as null.
        switch (payWay) {
            case "WEIXIN":
                return "WeChat Pay";
            case "ALIPAY":
                return "Alipay";
            case "PAYPAL":
                return "PayPal";
            case "PAYPAL_CREDIT":
                return "PayPal Credit";
            case "GOOGLE":
                return "Google Play";
            case "STRIPE":
                return "Credit Card";
            default:
                return "";
        }
    }

    public static int getPayLogoRes(String payWay) {
        if (payWay == null) {
            return 0;
        }
        // Both PayPal variants share one logo. Null or unknown values return 0, which is not a
        // drawable id.
        switch (payWay) {
            case "WEIXIN":
                return R.drawable.pay_logo_weixin;
            case "ALIPAY":
                return R.drawable.pay_logo_alipay;
            case "PAYPAL":
            case "PAYPAL_CREDIT":
                return R.drawable.pay_logo_paypal;
            case "GOOGLE":
                return R.drawable.pay_logo_google;
            case "STRIPE":
                return R.drawable.pay_logo_stripe;
            default:
                return 0;
        }
    }
}
