package cc.dorledex.major.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cc.dorledex.major.entity.AppFlat;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.SettingsActivity;
import cc.dorledex.major.ui.WebActivity;
import cc.dorledex.major.ui.intelligentmodel.EditAccelerateAppsAty;
import cc.dorledex.major.ui.intelligentmodel.IntelligentModelMainAty;
import cc.dorledex.major.ui.main.MainActivity;
import cc.dorledex.major.ui.mytickets.MyTicketsActivity;
import cc.dorledex.major.ui.shop.CategoryListAty;
import cc.dorledex.major.ui.shop.GoodsDetailAty;
import cc.dorledex.major.ui.shop.OrderDetailAty;
import cc.dorledex.major.ui.shop.OrderListAty;
import cc.dorledex.major.ui.shop.SecondCategoryListAty;
import cc.dorledex.major.ui.shop.TagGoodsAty;
import cc.dorledex.major.ui.shop.cart.ShopCartAty;
import cc.dorledex.major.ui.user.AccountActivity;
import cc.dorledex.major.ui.user.ChangeMailActivity;
import cc.dorledex.major.ui.user.ChangePasswordActivity;
import cc.dorledex.major.ui.user.InviteFriendWebActivity;
import cc.dorledex.major.ui.user.LogInActivity;
import cc.dorledex.major.ui.user.RegisterActivity;
import cc.dorledex.major.ui.vpnline.SelectServiceActivity;

import com.umeng.message.entity.UMessage;

import java.util.Map;

public class DeepLinkRouter {
	
	/**
	 * Intent extra key under which launchActivityWithUrl hands the complete routed URL, query
	 * included, to the started activity.
	 */
	public static final String EXTRA_MESSAGE_INFO = "MessageInfo";
	/**
	 * Searched for as a substring of the lowercased URL, so any query may follow it; it is all
	 * lowercase so that the lowercased URL can contain it.
	 */
	public static final String CATEGORY_URL_PREFIX = "speedin://category?";
	public static final String GOODS_DETAIL_URL = "speedin://goodsdetail";
	
	private static final String TAG = DeepLinkRouter.class.getSimpleName();
	
	/**
	 * Whole addresses compared with equalsIgnoreCase in handleDeepLink, so only an exact match,
	 * apart from letter case, selects their branch.
	 */
	private static final String SHOP_URL = "speedin://shop";
	private static final String COLLECT_URL = "speedin://collect";
	private static final String FIND_URL = "speedin://find";
	private static final String CART_URL = "speedin://cart";
	private static final String MY_ORDER_URL = "speedin://myOrder";
	private static final String ALL_CATEGORY_URL = "speedin://allCategory";
	
	/**
	 * Matched by substring, so any URL containing it that gets past the earlier branches opens the
	 * tag goods screen.
	 */
	public static final String TAG_URL_PREFIX = "speedin://tag";
	/**
	 * Lowercase like the other prefixes, because it is looked for inside the lowercased URL.
	 */
	private static final String ORDER_DETAIL_URL_PREFIX = "speedin://orderdetail?";

	/**
	 * Returns without reporting when the context or message is null. Otherwise the message is
	 * always reported, but navigation only happens when its extra map has a "url" key.
	 */
	public static void handleUmengMessage(Context context, UMessage msg) {
		Logger.logError(TAG, "处理msg" + msg);
		
		if (context == null || msg == null) {
			return;
		}
		
		// Reported before the URL check, so messages that carry no link are still counted.
		AnalyticsUtil.reportMessage(context, msg.title, msg.text, "umeng");
		if (msg.getRaw() != null) {
			Logger.logError(TAG, "消息内容："+msg.getRaw().toString());
		}
		Map<String, String> extra = msg.extra;
		Logger.logError(TAG, "extra:"+extra);
		if (extra != null && extra.containsKey("url")) {
			String url = extra.get("url");
			Logger.logError(TAG, "url:" + url);
			// The value may be null or empty here, in which case handleDeepLink does nothing.
			navigateToUrl(context, url);
		}
	}
	
	/**
	 * Routes with a null title, so plain http and https links open the web page under the default
	 * title.
	 */
	public static void navigateToUrl(Context context, String url) {
		Logger.logError("----->", "跳转地址" + url);
		handleDeepLink(context, url, null);
	}

	/**
	 * 处理通知及应用内跳转URL，未支持的地址不做处理
	 */
	public static void handleDeepLink(Context context, String url, String title) {
		// Null or empty URLs do nothing. The exact-match checks come before every substring test,
		// so a known address never reaches the looser contains branches further down.
		if (!TextUtils.isEmpty(url)) {
            if ("speedin://home".equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, MainActivity.class);
            } else if ("speedin://lines".equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, SelectServiceActivity.class);
            } else if ("speedin://proxyMode".equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, IntelligentModelMainAty.class);
            }  else if ("speedin://editAccelerationApp".equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, EditAccelerateAppsAty.class);
            } else if (SHOP_URL.equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, CategoryListAty.class);
            } else if ("speedin://video".equalsIgnoreCase(url)) {
            } else if (FIND_URL.equalsIgnoreCase(url)) {
            }
            else if ("speedin://myVip".equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, MyVipActivity.class);
            } else if ("speedin://activityCode".equalsIgnoreCase(url)) {
            }
            // 邀请
            else if ("speedin://Invite".equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, InviteFriendWebActivity.class);
            } else if ("speedin://setting".equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, SettingsActivity.class);
            } else if ("speedin://login".equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, LogInActivity.class);
            } else if ("speedin://signup".equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, RegisterActivity.class);
            } else if ("speedin://changeMail".equalsIgnoreCase(url)) {
                launchActivityRequiringLogin(context, url, ChangeMailActivity.class);
            } else if ("speedin://changePwd".equalsIgnoreCase(url)) {
                launchActivityRequiringLogin(context, url, ChangePasswordActivity.class);
            } else if ("speedin://myCoupons".equalsIgnoreCase(url)) {
                launchActivityRequiringLogin(context, url, MyTicketsActivity.class);
            } else if ("speedin://myMessage".equalsIgnoreCase(url)) {
            } else if ("speedin://personal".equalsIgnoreCase(url)) {
                launchActivityRequiringLogin(context, url,
                        AccountActivity.class);
            } else if ("speedin://myOrder".equalsIgnoreCase(url)) {
                launchActivityRequiringLogin(context, url, OrderListAty.class);
            } else if ("speedin://huodong".equalsIgnoreCase(url)) {
            } else if (COLLECT_URL.equalsIgnoreCase(url)) {
            } else if (CART_URL.equalsIgnoreCase(url)) {
                launchActivityRequiringLogin(context, url, ShopCartAty.class);
            } else if (ALL_CATEGORY_URL.equalsIgnoreCase(url)) {
                launchActivityWithUrl(context, url, CategoryListAty.class);
            } else if (url.toLowerCase().contains("speedin://mymessagedetail")) {
            } else if (url.toLowerCase().contains("speedin://web")) {
                String webUrl = url.replaceAll("[\"']", "");
                int equalsIndex = webUrl.indexOf("=");
                if (equalsIndex > 0 && equalsIndex < webUrl.length()) {
                    webUrl = webUrl.substring(equalsIndex + 1);
                }
                Logger.logError(TAG, "u:" + webUrl);
                if (webUrl != null && webUrl.length() > 0) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("web_title", "SpeedIn");
                    intent.putExtra("web_url", webUrl);
                    context.startActivity(intent);
                }
            } else if (url.toLowerCase().contains("http://") || url.toLowerCase().contains("https://")) {
                Intent intent = new Intent(context, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("web_title",
                        TextUtils.isEmpty(title) ? "SpeedIn" : title);
                intent.putExtra("web_url", url);
                context.startActivity(intent);
            } else if (url.toLowerCase().contains(ORDER_DETAIL_URL_PREFIX)) {
                launchActivityRequiringLogin(context, url,
                        OrderDetailAty.class);
            } else if (url.toLowerCase().contains(CATEGORY_URL_PREFIX)) {
                launchActivityWithUrl(context, url, SecondCategoryListAty.class);
            } else if (url.toLowerCase().contains(TAG_URL_PREFIX)) {
                launchActivityWithUrl(context, url, TagGoodsAty.class);
            } else if (url.toLowerCase().contains(GOODS_DETAIL_URL)) {
                launchActivityWithUrl(context, url,
                        GoodsDetailAty.class);
            }
        }
    }

    /**
     * Starts cls with the routed URL as the only data attached, so any parameters the target needs
     * must be read from that string.
     */
    private static void launchActivityWithUrl(Context context, String url,
                                              Class<? extends Activity> cls) {
        Logger.logError(TAG, "aty name:" + cls.getName());
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MESSAGE_INFO, url);
        intent.setClass(context, cls);
        // Needed because the context may not be an activity, as when a push message is handled;
        // Android requires this flag to start an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Checks the stored session on every call. A logged-out user gets the login screen instead,
     * with the wanted URL carried as the "point" extra, and cls is not started.
     */
    private static void launchActivityRequiringLogin(Context context,
                                                     String url, Class<? extends Activity> cls) {
        if (UserSession.getInstance().isLoggedIn(context)) {
            launchActivityWithUrl(context, url, cls);
        } else {
            Intent intent = new Intent(context, LogInActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("point", url);
            context.startActivity(intent);
        }
    }

    @SuppressWarnings("unused")
    private static void launchMainPage(Context context, String page) {

        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        intent.putExtra("page", page);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openAppFlat(AppFlat app, Context context) {
        if (app == null || context == null) {
            return;
        }

        if (app.getUrl() != null && app.getUrl().contains("speedin://")) {
            // goto app
            DeepLinkRouter.navigateToUrl(context, app.getUrl());
        } else {
            // goto web
            if (app.getName() != null && app.getAppId() != null) {
                String token = UserSession.getInstance().getToken(context);
                long userId = UserSession.getInstance().getUserId(context);

                String serviceUrl = ServicePath.getFullUrl(context, ServicePath.UrlTypeEnum.NotifyRecommendApp);
                // With userId 42, token abc and appId 7, the page address becomes the service URL
                // followed by ?userId=42&token=abc&appId=7.
                String param = "?userId=" + userId + "&token=" + token
                        + "&appId=" + app.getAppId();
                String url = serviceUrl + param;

                Intent intent = new Intent(context, WebActivity.class);
                // The app name becomes the web page title.
                intent.putExtra("web_title", app.getName());
                // 不记录带token的完整地址
                Logger.logError(TAG, "add url:" + serviceUrl);
                intent.putExtra("web_url", url);
                context.startActivity(intent);
            }
        }
    }
}
