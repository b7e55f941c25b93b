/*
 * ServerApi posts parameter maps as JSON to server endpoints that ServicePath resolves, and parses
 * the replies into ServiceData or other entity types through JsonUtils. The low-level request
 * methods and a few higher ones, such as updateVpnAuthority, requestFreeAuthority,
 * resolveRootCategory and uploadFcmToken, block the calling thread. Most other operations hand the
 * work to ThreadUtil and return at once. Their results are shared through preferences written with
 * Utils, the UserSession singleton, broadcasts, Handler messages or listener callbacks. Methods
 * that build their own Handler (requestFlatAds, refreshCartNum) must be called on a thread with a
 * Looper, because their callbacks run on that thread.
 */
package cc.dorledex.major.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cc.dorledex.major.callback.CartNumListener;
import cc.dorledex.major.callback.FlatListener;
import cc.dorledex.major.common.http.HttpClient;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.AnalyticsUtil;
import cc.dorledex.major.common.util.AppStateUtils;
import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Cart;
import cc.dorledex.major.entity.CartGoods;
import cc.dorledex.major.entity.MessageDetail;
import cc.dorledex.major.entity.RepMsg;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.ShareMsgData;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.wifiin.inesdk.sdkEntity.ConnectParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerApi {

    /**
     * Log tag used by every log call in this class; it is computed once from the class name.
     */
    private final String tag = ServerApi.class.getSimpleName();
    /**
     * Each ServerApi owns its own HttpClient, created in the constructor. The background tasks
     * below that build a new ServerApi therefore post through a separate client instance.
     */
    private HttpClient client;

    /**
     * The client is the only state set up here, so background tasks can create instances freely.
     */
    public ServerApi() {
        client = new HttpClient();
    }

    /**
     * Case A 数据结构 请求接口时调用
     *
     * @param context Context
     * @param type    j服务url类型
     * @param params  请求参数集合
     * @return 服务器返回的ServiceData数据
     */
    public ServiceData requestService(Context context, ServicePath.UrlTypeEnum type, @NonNull Map<String,
            Object> params) {
        // Resolves the endpoint from the enum, posts params as JSON and parses the raw text into
        // ServiceData. The call blocks until the reply arrives, and every caller in this class
        // treats a null result as a failed request.
        Logger.logVerbose(tag, "调用" + type + "接口");
        String requestAddress = ServicePath.getFullUrl(context, type);
        String content = client.postJson(requestAddress, params);
        Logger.logError(tag, type + "接口 服务器返回来的数据：" + content);
        return JsonUtils.fromJsonSafe(content, ServiceData.class);
    }

    /**
     * Case A 数据结构 请求接口时调用
     *
     * @param address 自定义的请求全路径
     * @param params  请求参数集合
     * @return 服务器返回的ServiceData数据
     */
    public ServiceData requestUrl(String address, @NonNull Map<String, Object> params) {
        // Works like requestService but takes an address that is already complete, so no
        // ServicePath lookup happens. fetchClientConfig uses it to reach a host chosen at run
        // time.
        String content = client.postJson(address, params);
        Logger.logError(tag, address + "接口 服务器返回来的数据：" + content);
        return JsonUtils.fromJsonSafe(content, ServiceData.class);
    }

    /**
     * 按指定的类解析返回的json数据
     *
     * @param type      服务url类型
     * @param params    请求参数集合
     * @param tClass    解析类
     * @param <T>       解析结果类型
     * @return 解析结果
     */
    public <T> T requestAs(Context context, ServicePath.UrlTypeEnum type, @NonNull Map<String,
            Object> params, Class<T> tClass) {
        // Generic form of requestService: the reply is parsed into the class the caller supplies
        // instead of ServiceData. For example, passing ShareMsgData.class behaves like
        // requestShareMsg.
        Logger.logVerbose(tag, "调用" + type + "接口");
        String requestAddress = ServicePath.getFullUrl(context, type);
        String content = client.postJson(requestAddress, params);
        Logger.logError(tag, type + "接口 服务器返回来的数据：" + content);
        return JsonUtils.fromJsonSafe(content, tClass);
    }

    /**
     * 分享数据接口
     */
    public ShareMsgData requestShareMsg(Context context, ServicePath.UrlTypeEnum type, Map<String,
            Object> params) {
        // Parses into ShareMsgData. Each of the three share loaders below calls it on a fresh
        // ServerApi from a worker thread; they differ only in shareType and in the preference keys
        // they write.
        Logger.logVerbose(tag, "调用" + type + "接口");
        String requestAddress = ServicePath.getFullUrl(context, type);
        String content = client.postJson(requestAddress, params);
        Logger.logError(tag, type + "接口 服务器返回来的数据：" + content);
        return JsonUtils.fromJsonSafe(content, ShareMsgData.class);
    }

    /**
     * 登录请求接口时调用 判断是否失败
     *
     * @param context Context
     * @param type    服务url类型
     * @param params  请求参数集合
     * @return 服务器返回的ServiceData数据
     */
    public ServiceData requestWithState(Context context, ServicePath.UrlTypeEnum type, @NonNull Map<String,
            Object> params, String apiName) {
        Logger.logError(tag, "调用" + type + "接口");
        String requestAddress = ServicePath.getFullUrl(context, type);
        // postWithStats returns a RepMsg that carries a state code and the body in strA. apiName
        // is passed to the client unchanged.
        RepMsg repMsg = client.postWithStats(context, requestAddress, params, apiName);
        ServiceData data = null;
        // Only state 200 leads to parsing; any other state returns null. Callers such as login
        // therefore handle a transport failure and an unparsable body the same way.
        if (repMsg.getState() == 200) {
            Logger.logError(tag, type + "接口 服务器返回来的数据：" + repMsg.getStrA());
            data = JsonUtils.fromJsonSafe(repMsg.getStrA(), ServiceData.class);
        }
        return data;
    }

    /**
     * 执行网络请求后获取基本的信息
     * 请求结束后返回请求状态、数据
     *
     * @param mContext Context
     * @param type     服务url类型
     * @param params   请求参数集合
     * @return 请求状态与数据
     */
    public RepMsg requestRaw(Context mContext, ServicePath.UrlTypeEnum type, Map<String, Object> params) {
        // Unlike the other helpers, this neither logs nor parses. The caller gets the RepMsg from
        // postMessage as it is and must inspect its state itself.
        String requestAddress = ServicePath.getFullUrl(mContext, type);
        return client.postMessage(requestAddress, params);
    }


    // ---------------------- 服务请求 ----------------------

    /**
     * 获取精细化控制的数据(手机端保存模块的状态)
     *
     * @param context Context
     */
    public void syncModuleControl(final Context context) {
        // A null context would break every preference and URL lookup below, so the whole sync is
        // skipped.
        if (context == null) {
            return;
        }

        // Everything below runs on a ThreadUtil worker, so the method returns at once. Readers of
        // these preferences see the old values until the task finishes.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // 版本标记不一致时先关闭所有模块
                String preferencePackageName = Utils.getStringPreference(context,
                        "module_control_version_flag", "");
                // If the stored version flag differs from the running version (after an update, or
                // on first run with the empty default), the listed module flags are switched off
                // before the server is asked. If the request then fails, those modules stay off
                // until a sync succeeds, because the flag is rewritten only after a valid reply.
                if (!Utils.isCurrentVersion(preferencePackageName, context)) {
                    Utils.setBooleanPreference(context, "carousel_advertising", false);
                    Utils.setBooleanPreference(context, "social_share", false);
                    Utils.setBooleanPreference(context, "app_store_rate", false);
                    Utils.setBooleanPreference(context, "module_vedio", false);
                    Utils.setBooleanPreference(context, "module_mall_cart", false);
                    Utils.setBooleanPreference(context, "mall_home_all_category", false);

                    Utils.setBooleanPreference(context, "module_stripe_name", false);
                    Utils.setBooleanPreference(context, "module_stripe_emial", false);
                    Utils.setBooleanPreference(context, "module_stripe_adress", false);
                    Utils.setBooleanPreference(context, "module_stripe_phone", false);

                    Utils.setBooleanPreference(context, "module_login_weixin", false);

                    Utils.setBooleanPreference(context, "module_app_vpn_praise", false);

                    Utils.setBooleanPreference(context, "module_app_vip_goods_google",
                            false);
                    Utils.setBooleanPreference(context, "module_app_message",
                            false);
                    Utils.setBooleanPreference(context, "module_app_social_share",
                            false);
                    Utils.setBooleanPreference(context, "module_login_qq",
                            false);

                    // 控制新字段
                    Utils.setBooleanPreference(context, "module_home_bottom_banner",
                            false);
                    Utils.setBooleanPreference(context, "module_home_suspend_ads",
                            false);
                    Utils.setBooleanPreference(context, "module_control_lines_top_ads",
                            false);


                }
                // The request is made whether or not the flags were just reset.
                Logger.logVerbose(tag, "调用 ModuleControl 接口");
                // Request identity: the channel comes from the UMENG_CHANNEL meta-data, with
                // "100000000" when it is absent. os and edition are fixed strings, and time and
                // lang are recomputed on each call.
                Map<String, Object> params = new HashMap<>();
                params.put("promoPlatformCode", AppStateUtils.getMetaDataString(context,
                        "UMENG_CHANNEL", "100000000"));
                params.put("os", "ANDROID");
                params.put("clientVersion", DeviceUtil.getVersionName(context));
                params.put("edition", "MAJOR");
                params.put("time", TimeUtils.formatCurrentTimestamp());
                params.put("lang", Utils.getLanguageCode(context));
                String content = client.postJson(ServicePath.getFullUrl(context,
                        ServicePath.UrlTypeEnum.ModuleControl), params);
                Logger.logError(tag, "ModuleControl 接口 服务器返回来的数据：" + content);
                ServiceData data = JsonUtils.fromJsonSafe(content, ServiceData.class);
                // Four guards: no reply, a status other than 1, no fields, or no open list. Each
                // one leaves the preferences as they are, including flags just cleared by the
                // version check, and sends no broadcast.
                if (data == null) {
                    return;
                }
                if (data.getStatus() != 1) {
                    return;
                }
                if (data.getFields() == null) {
                    return;
                }
                if (data.getFields().getOpen() == null) {
                    return;
                }

                // 请求成功
                Utils.setLongPreference(context, "module_control_success_time",
                        System.currentTimeMillis());
                Utils.setStringPreference(context, "module_control_version_flag",
                        DeviceUtil.getVersionName(context));
                // Every flag starts false, so a module is enabled only if its exact code appears
                // in the open list. For example, open = ["mall.cart","find"] sets module_mall_cart
                // and module_app_main_find to true and all the others to false.
                boolean carouselAdvertising = false;
                boolean appstoreRate = false;
                boolean appstoreVideo = false;
                boolean mallCart = false;
                boolean mallAllCategory = false;
                boolean name = false;
                boolean adress = false;
                boolean emial = false;
                boolean phone = false;

                boolean login_weixin = false;
                boolean login_qq = false;

                boolean appstoreVPNPraise = false;

                boolean appstoreFind = false;
                boolean appstoreMall = false;
                boolean appstoreVipGoodsGoogle = false;
                boolean appstoreMessage = false;
                boolean appstoreSocialShare = false;

                // 控制新字段
                boolean bottomBanner = false;
                boolean suspendAds = false;
                boolean linesTopAds = false;
                // Codes are compared with TextUtils.equals, which is case-sensitive. Unknown codes
                // are ignored, and a repeated code only sets the same flag again.
                for (String temp : data.getFields().getOpen()) {
                    // The branches are tested in order; only the shop branch uses contains, so any
                    // code holding that prefix and not matched earlier lands there.
                    if (TextUtils.equals(temp, "appflat.exchange.carousel")) {
                        // 轮播广告
                        carouselAdvertising = true;
                    } else if (TextUtils.equals(temp, "appstore.rate")) {
                        // 评论调用
                        appstoreRate = true;
                    } else if (TextUtils.equals(temp, "VEDIO")) {
                        // 视频调用
                        appstoreVideo = true;
                    } else if (TextUtils.equals(temp, "mall.home.all.category")) {
                        // 开启商城首页全部分类
                        mallAllCategory = true;
                    } else if (temp.contains("shop.categoryId")) {
                        // 截取前缀之后的商城分类ID
                        if (temp.length() > "shop.categoryId".length()) {
                            // The remainder after the prefix length is kept, so
                            // "shop.categoryId42" stores "42" in module_shop. The length check
                            // skips a code that is only the prefix. module_shop is written only
                            // here, so it keeps its last value when no such code arrives.
                            String module = temp.substring("shop.categoryId".length());
                            Utils.setStringPreference(context, "module_shop", module);
                        }
                    } else if (TextUtils.equals(temp, "mall.cart")) {
                        // 购物车
                        mallCart = true;
                    } else if (TextUtils.equals(temp, "stripe.email")) {
                        // 支持Stripe email支付模块
                        emial = true;
                    } else if (TextUtils.equals(temp, "stripe.name")) {
                        // 支持Stripe name支付模块
                        name = true;
                    } else if (TextUtils.equals(temp, "stripe.adress")) {
                        // 支持Stripe adress支付模块
                        adress = true;
                    } else if (TextUtils.equals(temp, "stripe.phone")) {
                        // 支持Stripe phone支付模块
                        phone = true;
                    } else if (TextUtils.equals(temp, "wx.login")) {
                        // 微信登录
                        login_weixin = true;
                    } else if (TextUtils.equals(temp, "home.rating")) {
                        // 赠送VPN评论
                        appstoreVPNPraise = true;
                    } else if (TextUtils.equals(temp, "find")) {
                        // 发现列表
                        appstoreFind = true;
                    } else if (TextUtils.equals(temp, "mall")) {
                        // 商城列表
                        appstoreMall = true;
                    } else if (TextUtils.equals(temp, "vip.goods.google")) {
                        // Vip商品Google支付渠道
                        appstoreVipGoodsGoogle = true;
                    } else if (TextUtils.equals(temp, "message")) {
                        // 消息中心
                        appstoreMessage = true;
                    } else if (TextUtils.equals(temp, "social.share")) {
                        // 分享
                        appstoreSocialShare = true;
                    } else if (TextUtils.equals(temp, "qq.login")) {
                        // QQ登录
                        login_qq = true;
                    } else if (TextUtils.equals(temp, "home.bottom.banner")) {
                        // 首页底部广告位
                        bottomBanner = true;
                    } else if (TextUtils.equals(temp, "home.suspend.ads")) {
                        // 首页悬浮广告位
                        suspendAds = true;
                    } else if (TextUtils.equals(temp, "line.top.ads")) {
                        // 线路页头部广告位
                        linesTopAds = true;
                    }
                }
                // Each flag collected in the loop is written after it, so a successful pass
                // replaces the whole set at once.
                Utils.setBooleanPreference(context, "carousel_advertising", carouselAdvertising);
                Utils.setBooleanPreference(context, "app_store_rate", appstoreRate);
                Utils.setBooleanPreference(context, "module_vedio", appstoreVideo);
                Utils.setBooleanPreference(context, "mall_home_all_category", mallAllCategory);
                Utils.setBooleanPreference(context, "module_mall_cart", mallCart);

                Utils.setBooleanPreference(context, "module_stripe_name", name);
                Utils.setBooleanPreference(context, "module_stripe_emial", emial);
                Utils.setBooleanPreference(context, "module_stripe_adress", adress);
                Utils.setBooleanPreference(context, "module_stripe_phone", phone);

                Utils.setBooleanPreference(context, "module_login_weixin", login_weixin);

                Utils.setBooleanPreference(context, "module_app_vpn_praise", appstoreVPNPraise);

                Utils.setBooleanPreference(context, "module_app_main_find", appstoreFind);
                Utils.setBooleanPreference(context, "module_app_main_mall", appstoreMall);
                Utils.setBooleanPreference(context, "module_app_vip_goods_google",
                        appstoreVipGoodsGoogle);
                Utils.setBooleanPreference(context, "module_app_message", appstoreMessage);
                Utils.setBooleanPreference(context, "module_app_social_share", appstoreSocialShare);
                Utils.setBooleanPreference(context, "module_login_qq", login_qq);

                // 控制字段
                Utils.setBooleanPreference(context, "module_home_bottom_banner", bottomBanner);
                Utils.setBooleanPreference(context, "module_home_suspend_ads", suspendAds);
                Utils.setBooleanPreference(context, "module_control_lines_top_ads",
                        linesTopAds);
                // The broadcast is sent only after all preference writes, so a receiver of this
                // action reads the new module state.
                context.sendBroadcast(new Intent("cc.speedin.international.global.module_control"));
            }
        });
    }

    /**
     * 请求分享数据 一次
     */
    public void requestShareData(final Context context) {
        // Returns at once; the request and the cache update run on a worker thread.
        Logger.logWarning(tag, "SplashActivity 开启子线程请求分享数据");
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("userId", UserSession.getInstance().getUserId(context));
                params.put("token", UserSession.getInstance().getToken(context));
                params.put("time", TimeUtils.formatCurrentTimestamp());
                params.put("lang", Utils.getLanguageCode(context));
                // shareType is 1 here, 2 in requestEveryShareData and 3 in
                // requestActivityShareData. The replies are stored under share_msg_string,
                // every_share_msg and activity_share_msg respectively.
                params.put("shareType", 1);

                ServerApi api = new ServerApi();
                ShareMsgData data = api.requestShareMsg(context, ServicePath.UrlTypeEnum.ShareMsg, params);
                // Any failed check, including an empty info list, returns without touching the
                // cached share data or its success time, so the previous list stays in use.
                if (data == null) {
                    return;
                }

                if (data.getStatus() != 1) {
                    return;
                }
                if (data.getFields() == null) {
                    return;
                }

                if (data.getFields().getInfo() == null) {
                    return;
                }

                if (data.getFields().getInfo().size() <= 0) {
                    return;
                }

                // The info list is serialized again with toJsonWithoutIdFields before it is
                // stored, so readers of this key get that JSON, not the raw reply; the success
                // time is recorded with it.
                Utils.setStringPreference(context, "share_msg_string",
                        JsonUtils.toJsonWithoutIdFields(data.getFields().getInfo()));
                Utils.setLongPreference(context, "share_msg_success_time",
                        System.currentTimeMillis());
            }
        });
    }

    /**
     * 请求分享数据(每日推广专用接口)
     */
    public void requestEveryShareData(final Context context) {
        Logger.logWarning(tag, "开启子线程请求每日分享数据");
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("userId", UserSession.getInstance().getUserId(context));
                params.put("token", UserSession.getInstance().getToken(context));
                params.put("time", TimeUtils.formatCurrentTimestamp());
                params.put("lang", Utils.getLanguageCode(context));
                // Same flow as requestShareData with shareType 2; only the preference keys differ.
                params.put("shareType", 2);

                ServerApi api = new ServerApi();
                ShareMsgData data = api.requestShareMsg(context, ServicePath.UrlTypeEnum.ShareMsg, params);
                if (data == null) {
                    return;
                }

                if (data.getStatus() != 1) {
                    return;
                }
                if (data.getFields() == null) {
                    return;
                }

                if (data.getFields().getInfo() == null) {
                    return;
                }

                if (data.getFields().getInfo().size() <= 0) {
                    return;
                }

                // Written only after a non-empty info list, so a failed or empty reply keeps the
                // previous data under every_share_msg.
                Utils.setStringPreference(context, "every_share_msg",
                        JsonUtils.toJsonWithoutIdFields(data.getFields().getInfo()));
                Utils.setLongPreference(context, "every_share_msg_success_time",
                        System.currentTimeMillis());
            }
        });
    }

    /**
     * 请求展示最新的活动分享数据
     */
    public void requestActivityShareData(final Context context) {
        Logger.logWarning(tag, "开启子线程请求最新活动分享数据");
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("userId", UserSession.getInstance().getUserId(context));
                params.put("token", UserSession.getInstance().getToken(context));
                params.put("time", TimeUtils.formatCurrentTimestamp());
                params.put("lang", Utils.getLanguageCode(context));
                // Same flow as the two share loaders above, with shareType 3.
                params.put("shareType", 3);

                ServerApi api = new ServerApi();
                ShareMsgData data = api.requestShareMsg(context, ServicePath.UrlTypeEnum.ShareMsg, params);
                if (data == null) {
                    return;
                }
                if (data.getStatus() != 1) {
                    return;
                }
                if (data.getFields() == null) {
                    return;
                }
                if (data.getFields().getInfo() == null) {
                    return;
                }
                if (data.getFields().getInfo().size() <= 0) {
                    return;
                }

                // Written only after a non-empty info list; activity_share_msg and its success
                // time otherwise keep their previous values.
                Utils.setStringPreference(context, "activity_share_msg",
                        JsonUtils.toJsonWithoutIdFields(data.getFields().getInfo()));
                Utils.setLongPreference(context, "activity_share_msg_success_time",
                        System.currentTimeMillis());
            }
        });
    }

    /**
     * 刷新有效的测速地址，保存到本地
     */
    public void refreshSpeedUrl(final Context context, final ServicePath.UrlTypeEnum type) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Logger.logError(tag, "调用测速地址接口");
                // No parameters are sent (the map is null). The type argument lets the caller
                // choose which endpoint supplies the speed-test addresses.
                String content = client.postJson(ServicePath.getFullUrl(context, type), null);
                Logger.logError(tag, "测速地址 接口 服务器返回来的数据：" + content);
                // An empty body is dropped before parsing, the same way as a parse failure or a
                // status other than 1; in all three cases the cache is left unchanged.
                if (TextUtils.isEmpty(content)) {
                    return;
                }

                ServiceData data = JsonUtils.fromJsonSafe(content, ServiceData.class);
                if (data == null) {
                    return;
                }
                if (data.getStatus() != 1) {
                    return;
                }
                if (data.getFields() == null) {
                    return;
                }

                // 保存到本地配置文件中，包含过期时间
                Utils.setStringPreference(context, "speed_url", content);
                Utils.setLongPreference(context, "speed_url_download_time",
                        System.currentTimeMillis() + 86400000L);
            }
        });
    }


    /**
     * 请求广告位接口
     * 这个过程会阻塞所在线程，所以应该在线程中调用
     */
    private String requestAppFlat(Context context, Map<String, Object> params) {
        // Blocks the calling thread; requestFlatAds calls it from its worker tasks. params must
        // contain "position", which is read back after success to pick the cache key.
        Logger.logVerbose(tag, "调用 AppFlat 接口");
        String content = client.postJson(ServicePath.getFullUrl(context, ServicePath.UrlTypeEnum.AppFlat), params);
        Logger.logError(tag, "AppFlat 服务器返回来的数据：" + content);
        // Stays empty when the response is empty or its status is not 1. The listener then
        // receives "", the cached ad stays and the placement is not marked as fresh.
        String position = "";
        ServiceData reply = JsonUtils.fromJsonSafe(content, ServiceData.class);
        if (reply != null && reply.getStatus() == 1) {
            // The position is cast to String; requestFlatAds always stores it as a String, so the
            // cast holds for calls from this class.
            position = (String) params.get("position");
            // The raw response is cached. A position not listed here stores nothing but is still
            // marked as fresh below.
            switch (position) {
                // Each known position maps to its own preference key; for example, "600" goes to
                // home_page_ad and "900" to lines_top_ad. Each key holds the complete JSON reply.
                case "200":
                    // 更新到本地保存
                    // 个人中心banner广告位
                    Utils.setStringPreference(context, "user_info_banner", content);
                    Logger.logVerbose(tag, "保存banner换量json" + content);
                    break;
                case "1400":
                    //vip 页头部广告位
                    Utils.setStringPreference(context, "vip_page_head_ad", content);
                    Logger.logVerbose(tag, "保存VIP头部广告位换量json" + content);
                    break;
                case "1500":
                    Utils.setStringPreference(context, "home_cycler_ad", content);
                    break;
                case "900":
                    Utils.setStringPreference(context, "lines_top_ad", content);
                    Logger.logVerbose(tag, "保存线路页头部广告位换量json" + content);
                    break;
                case "1000":
                    Utils.setStringPreference(context, "home_stop_vpn_ad", content);
                    Logger.logVerbose(tag, "保存断开VPN广告位换量json" + content);
                    break;
                case "600":
                    Utils.setStringPreference(context, "home_page_ad", content);
                    Logger.logVerbose(tag, "保存首页广告位换量json" + content);
                    break;
                case "800":
                    Utils.setStringPreference(context, "home_check_ad", content);
                    Logger.logVerbose(tag, "保存首页签到广告位换量json" + content);
                    break;
                case "1700":
                    Utils.setStringPreference(context, "lines_top_unLogin_ad", content);
                    break;
                case "700":
                    Utils.setStringPreference(context, "store_page_ad", content);
                    Logger.logVerbose(tag, "保存首页广告位换量json" + content);
                    break;
                case "1100":
                    Utils.setStringPreference(context, "home_tab_video_ad", content);
                    Logger.logVerbose(tag, "保存断开VPN广告位换量json" + content);
                    break;
            }
            // 记录当前广告位已请求成功
            UserSession.getInstance().markPlacement(position);
        }
        // Returns the requested position after a successful reply and "" after any failure;
        // requestFlatAds forwards this value to the listener.
        return position;
    }

    /**
     * 处理广告位请求
     */
    public void requestFlatAds(final Context context, List<String> positions, final FlatListener listener) {
        // A null context, or a null or empty list, returns without any request or listener call.
        if (context == null) {
            return;
        }

        if (positions == null || positions.size() <= 0) {
            return;
        }

        // 去除未到刷新时间的广告位
        final List<String> tempCodes = new ArrayList<>();
        for (String code : positions) {
            if (TextUtils.isEmpty(code)) {
                continue;
            }
            if (UserSession.getInstance().isPlacementFresh(code)) {
                continue;
            }
            if (tempCodes.contains(code)) {
                continue;
            }
            tempCodes.add(code);
        }
        if (tempCodes.size() <= 0) {
            return;
        }

        // 多线程请求
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only what 257 is handled. obj holds the placement, or "" when that placement's
                // request failed, so the listener can receive "" several times in one call.
                switch (msg.what) {
                    case 257:
                        if (listener != null) {
                            listener.onRefreshed((String) msg.obj);
                        }
                        break;
                }
                return true;
            }
        });
        // One worker task per placement. The tasks may run at the same time, and their callbacks
        // arrive in the order the requests finish, not in list order.
        for (final String placement : tempCodes) {
            // A new map for each placement, captured by its own task, so the tasks never share
            // parameters.
            final Map<String, Object> params = new HashMap<>();
            Logger.logError(tag, "请求广告position:" + placement);
            params.put("page", "1");
            params.put("pageSize", "50");
            params.put("time", TimeUtils.formatCurrentTimestamp());
            // A logged-in user sends userId and token; otherwise the request goes without
            // identity.
            if (AccountUtil.hasLoginUser(context)) {
                // 使用登录用户
                params.put("userId", UserSession.getInstance().getUserId(context));
                params.put("token", UserSession.getInstance().getToken(context));
            }
            params.put("position", placement);
            params.put("os", "ANDROID");
            params.put("clientVersion", DeviceUtil.getVersionName(context));
            params.put("edition", "MAJOR");
            // 日志中不输出token
            Map<String, Object> logParams = new HashMap<>(params);
            logParams.remove("token");
            Logger.logError(tag, "请求广告参数：" + logParams);
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    String currentPlacement = requestAppFlat(context, params);
                    Message message = handler.obtainMessage();
                    message.what = 257;
                    message.obj = currentPlacement;
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Wraps one position in a list, so the same filtering applies: an empty or fresh position
     * produces no request and no callback.
     */
    public void requestFlatAd(Context context, String position, FlatListener listener) {
        List<String> positions = new ArrayList<>();
        positions.add(position);
        requestFlatAds(context, positions, listener);
    }

    /**
     * 请求更新的vpn账号(包含账号权限是否过期)
     * 可能耗时，应该在后台线程中请求
     * 请求成功后一分钟内不再更新
     */
    public void updateVpnAuthority(Context context) {
        // Runs on the calling thread and blocks on the network; it starts no thread of its own.
        Map<String, Object> vpnParams = new HashMap<>();
        vpnParams.put("userId", UserSession.getInstance().getUserId(context));
        vpnParams.put("token", UserSession.getInstance().getToken(context));
        ServiceData data = requestService(context, ServicePath.UrlTypeEnum.InVpnAuthority, vpnParams);
        if (data == null) {
            return;
        }
        // Only status 1 saves the authority and moves next_time_authority_update to now plus
        // 60,000 ms, one minute; a success at 12:00:00 stores 12:01:00. A failure leaves both
        // unchanged.
        if (data.getStatus() != 1) {
            return;
        }
        AccountUtil.saveVpnAuthority(context, data.getFields());
        Utils.setLongPreference(context, "next_time_authority_update",
                System.currentTimeMillis() + 60000L);
    }

    /**
     * 获取免费Vpn应享权限 链接VPN需要该参数
     * 该接口的请求结果和登录用户无关，仅和设备信息有关
     *
     * @param context Context
     * @return 返回免费用户权限
     */
    public ConnectParam requestFreeAuthority(final Context context) {
        Map<String, Object> params = new HashMap<>();
        // The MAC, read through the application context, is the only parameter; no user id or
        // token is sent.
        String mac = DeviceUtil.getMacAddress(context.getApplicationContext());
        params.put("mac", mac);
        ServiceData serviceData = requestService(context, ServicePath.UrlTypeEnum.FreeAuthority, params);
        ConnectParam connectParam = null;
        // Returns null when there is no reply or the status is not 1. Otherwise it returns what
        // saveFreeVpnAuthority builds from the fields after caching them.
        if (serviceData != null && serviceData.getStatus() == 1) {
            //缓存此次免费账号
            connectParam = AccountUtil.saveFreeVpnAuthority(context, serviceData.getFields());
        }
        return connectParam;
    }

    /**
     * 请求登录接口
     *
     * @param userName  用户名
     * @param pwd       密码
     * @param loginType 登录方式
     * @param handler   handler
     */
    public void login(final Context context, final String userName, final String pwd, final
    int loginType, final Handler handler) {
        // Runs on a worker thread. Every path through the task sends one message to handler, which
        // must not be null.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // 保存用户名
                Utils.setStringPreference(context, "login_user_name", userName);
                // Uses a fresh ServerApi; requestWithState returns null unless the client reports
                // state 200.
                ServerApi api = new ServerApi();
                Map<String, Object> params = AccountUtil.buildLoginParams(context, userName, pwd,
                        String.valueOf(loginType));

                ServiceData serviceData = api.requestWithState(context, ServicePath.UrlTypeEnum.UserLogin,
                        params, "用户登录");
                Message message = handler.obtainMessage();
                if (serviceData != null) {
                    // 状态 1 或 119 时保存登录信息
                    if (serviceData.getStatus() == 1 || serviceData.getStatus() == 119) {
                        // 保存登录用户信息到本地
                        AccountUtil.saveLoginFields(context, serviceData.getFields(),
                                pwd);
                        // 根据是否vip更新VPN的权限
                        if (serviceData.getFields().isVip()) {
                            Utils.refreshAuthority(context.getApplicationContext());
                        }

                        // userId is read back from UserSession after saveLoginFields, so it
                        // reflects the account just saved. A value of 0 or less skips the
                        // analytics login, the push alias and onUserLogin.
                        long userId = UserSession.getInstance().getUserId(context);
                        // 根据用户身份更新统计管理器用户ID
                        if (userId > 0) {
                            //登录神策声明用户身份
                            SensorsDataAPI.sharedInstance(context).login(String.valueOf(userId));
                            //友盟绑定用户身份
                            PushAgent.getInstance(context)
                                    .addAlias(String.valueOf(userId), "SpeedInId", new UTrack.ICallBack() {
                                        // The alias callback ignores its result, so a failed alias
                                        // binding is not reported anywhere.
                                        @Override
                                        public void onMessage(boolean success, String msg) {
                                        }
                                    });
                            Utils.onUserLogin(context);
                        }
                    }

                    // what carries the server status (1, 119 or any other code) and obj carries
                    // its message. A null reply sends what 256 with no obj. arg1 repeats loginType
                    // in both cases.
                    message.what = serviceData.getStatus();
                    message.obj = serviceData.getMsg();
                } else {
                    message.what = 256;
                }
                message.arg1 = loginType;
                handler.sendMessage(message);
            }
        });
    }

    /*
     * 根据本地的userId和token刷新数据
     */
    public void refreshData(final Context context, final Handler handler) {
        // A null context returns before any work, and the handler gets no message.
        if (context == null) {
            return;
        }
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // result becomes the message's what: -1 for no reply or an unhandled status, -5
                // for status -5, and 1 after the fields are saved.
                int result;
                Map<String, Object> params = new HashMap<>();
                params.put("userId", UserSession.getInstance().getUserId(context));
                params.put("lang", Utils.getLanguageCode(context));
                params.put("token", UserSession.getInstance().getToken(context));
                ServiceData data = new ServerApi().requestService(context, ServicePath.UrlTypeEnum.Refresh,
                        params);
                if (data == null) {
                    result = -1;
                } else {
                    // 当前登录用户失效
                    if (data.getStatus() == -5) {
                        result = -5;
                    } else if (data.getStatus() == 1) {
                        // 刷新数据成功，保存数据
                        AccountUtil.saveUserFields(context, data.getFields(), "");
                        // The broadcast comes after the save, so receivers read the refreshed user
                        // info; the analytics profile update follows.
                        context.sendBroadcast(new Intent("cc.speedin.international.global.receiver_refresh_user_info"));
                        result = 1;
                        // 更新统计用户信息
                        AnalyticsUtil.updateUserProfile(context);
                        Logger.logError(tag, "得到的刷新信息：" + data);
                    } else {
                        result = -1;
                    }
                }
                // A null handler is allowed: the refresh and save still happen and only the
                // notification is skipped.
                if (handler != null) {
                    handler.sendEmptyMessage(result);
                }
            }
        });
    }

    /**
     * 请求版本更新内容
     */
    public void checkUpdate(final Context context, final Handler handler) {
        if (context == null) {
            return;
        }
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // 封装请求参数
                Map<String, Object> params = new HashMap<>();
                params.put("clientVersion", DeviceUtil.getVersionName(context));
                params.put("os", "ANDROID");
                params.put("edition", "MAJOR");
                params.put("time", TimeUtils.formatCurrentTimestamp());

                ServerApi api = new ServerApi();
                // The request is sent before the handler is checked, so with a null handler the
                // reply is fetched and then discarded.
                ServiceData data = api.requestService(context, ServicePath.UrlTypeEnum.CheckUpdate, params);
                if (handler == null) {
                    return;
                }
                Message message = handler.obtainMessage();
                // what 256 means no reply. Otherwise what is 1 and obj is the whole ServiceData
                // whatever its status, so the handler must check the status itself.
                if (data == null) {
                    // 请求失败
                    message.what = 256;
                } else {
                    message.what = 1;
                    message.obj = data;
                }
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 解析类型名为一级分类ID
     */
    public RepMsg resolveRootCategory(Context context, String rootCategoryName) {
        // Runs synchronously. It resolves a root category name to an id, first from the ids cached
        // in UserSession, then from the server.
        RepMsg msgRepMsg = new RepMsg();
        // An empty or null name returns state 8193 without any lookup.
        if (TextUtils.isEmpty(rootCategoryName)) {
            msgRepMsg.setState(8193);
            return msgRepMsg;
        }
        // Only "MetroVIP" and "SpeedinGoods" have a cached id; any other name leaves rootId at 0
        // and always goes to the server. For example, MetroVIP with cached id 12 returns state 1
        // and longA 12 without a request.
        long rootId = 0;
        // 首先在本地存储的解析结果中查询
        switch (rootCategoryName) {
            case "MetroVIP":
                // 获取Vip
                rootId = UserSession.getInstance().getVipRootCategoryId();
                break;
            case "SpeedinGoods":
                // 获取我的商城
                rootId = UserSession.getInstance().getShopRootCategoryId();
                break;
        }
        if (rootId > 0) {
            msgRepMsg.setState(1);
            msgRepMsg.setLongA(rootId);
            return msgRepMsg;
        }
        // 本地未存储的，需要请求服务器解析
        Map<String, Object> params = new HashMap<>();
        params.put("rootCategoryName", rootCategoryName);
        ServiceData data = this.requestService(context, ServicePath.UrlTypeEnum.RootCategory, params);
        // Outcomes: no reply gives state 4097, and a status other than 1 copies that status and
        // msg into the RepMsg. Status 1 with a positive id gives state 1 and longA, and caches the
        // id for the two known names.
        if (data == null) {
            msgRepMsg.setState(4097);
        } else {
            if (data.getStatus() == 1) {
                // Status 1 with missing fields or an id of 0 or less sets nothing, so the state
                // stays as new RepMsg() left it.
                if (data.getFields() != null && data.getFields().getRootCategoryId() > 0) {
                    rootId = data.getFields().getRootCategoryId();
                    switch (rootCategoryName) {
                        case "MetroVIP":
                            UserSession.getInstance().setVipRootCategoryId(rootId);
                            break;
                        case "SpeedinGoods":
                            UserSession.getInstance().setShopRootCategoryId(rootId);
                            break;
                    }
                    msgRepMsg.setState(1);
                    msgRepMsg.setLongA(rootId);
                }
            } else {
                msgRepMsg.setState(data.getStatus());
                msgRepMsg.setStrA(data.getMsg());
            }
        }
        return msgRepMsg;
    }

    /**
     * PropertyValue 解析器 请求接口时调用
     *
     * @param context Context
     * @param type    j服务url类型
     * @param params  请求参数集合
     * @return 服务器返回的ServiceData数据
     */
    public ServiceData requestServiceWithPropertyAdapter(Context context, ServicePath.UrlTypeEnum type, @NonNull Map<String,
            Object> params) {
        // Same flow as requestService, but the reply is parsed with JsonUtils' property-value
        // adapter.
        Logger.logVerbose(tag, "调用" + type + "接口");
        String requestAddress = ServicePath.getFullUrl(context, type);
        String content = client.postJson(requestAddress, params);
        Logger.logError(tag, type + "接口 服务器返回来的数据：" + content);
        return JsonUtils.fromJsonWithPropertyAdapter(content, ServiceData.class);
    }

    /**
     * PayData 解析器 请求接口时调用
     *
     * @param context Context
     * @param type    j服务url类型
     * @param params  请求参数集合
     * @return 服务器返回的ServiceData数据
     */
    public ServiceData requestServiceWithPayDataAdapter(Context context, ServicePath.UrlTypeEnum type, @NonNull Map<String,
            Object> params) {
        // Same flow as requestService, but the reply is parsed with JsonUtils' PayData adapter.
        Logger.logVerbose(tag, "调用" + type + "接口");
        String requestAddress = ServicePath.getFullUrl(context, type);
        String content = client.postJson(requestAddress, params);
        Logger.logError(tag, type + "接口 服务器返回来的数据：" + content);
        return JsonUtils.fromJsonWithPayDataAdapter(content, ServiceData.class);
    }

    /**
     * Promotion 解析器 请求接口时调用
     *
     * @param context Context
     * @param type    j服务url类型
     * @param params  请求参数集合
     * @return 服务器返回的ServiceData数据
     */
    public ServiceData requestServiceWithPromotionAdapter(Context context, ServicePath.UrlTypeEnum type, @NonNull Map<String,
            Object> params) {
        // Same flow as requestService, but the reply is parsed with JsonUtils' Promotion adapter.
        Logger.logVerbose(tag, "调用" + type + "接口");
        String requestAddress = ServicePath.getFullUrl(context, type);
        String content = client.postJson(requestAddress, params);
        Logger.logError(tag, type + "接口 服务器返回来的数据：" + content);
        return JsonUtils.fromJsonWithPromotionAdapter(content, ServiceData.class);
    }

    /**
     * 请求服务器客户端配置信息
     */
    public void fetchClientConfig(final Context context, final Handler handler) {
        if (context == null) {
            return;
        }
        // Checked on the calling thread: a call within Constants.oneDayMillis of the last
        // successful fetch returns at once. With the default of 0, the first call passes.
        final long lastSendTime = Utils.getLongPreference(context, "req_client_cfg_info_time", 0L);
        if (System.currentTimeMillis() <= (lastSendTime + Constants.oneDayMillis)) {
            return;
        }
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The host depends on whether logging is enabled. The address is assembled here
                // from that host and the ServicePath path, which is why requestUrl is used instead
                // of getFullUrl.
                String host = Logger.isLoggingEnabled() ? "https://devws.service.example/"
                        : "https://ws.service.example/";
                String url = host + ServicePath.getPath(ServicePath.UrlTypeEnum.ClientConf);
                // 封装请求参数
                Map<String, Object> params = new HashMap<>();
                params.put("os", "ANDROID");
                ServiceData data = requestUrl(url, params);
                if (data == null) {
                    return;
                }
                // A status other than 1 returns before the timestamp is written, so the next call
                // tries again instead of waiting out the interval.
                if (data.getStatus() != 1) {
                    return;
                }
                if (data.getFields() != null) {
                    // 保存服务器配置信息到本地
                    AccountUtil.saveServerConfig(context, data.getFields());
                }
                // 记录配置信息刷新时间
                Utils.setLongPreference(context, "req_client_cfg_info_time",
                        System.currentTimeMillis());
                // what 4097 with no payload, sent only after a successful fetch; failures send
                // nothing.
                if (handler != null) {
                    handler.sendEmptyMessage(4097);
                }
            }
        });
    }

    //-------------------------绑定账户---------------------------------

    /**
     * 绑定账户
     */
    public void bindAccount(final Context context, final Map<String, Object> params, final Handler handler) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The request runs on the worker with the caller's params unchanged. handler gets
                // the status as what and msg as obj, or what 4097 when there is no reply.
                ServiceData data = requestService(context, ServicePath.UrlTypeEnum.BindAccount, params);
                Message message = handler.obtainMessage();
                if (data != null) {
                    message.what = data.getStatus();
                    message.obj = data.getMsg();
                } else {
                    message.what = 4097;
                }
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 上传推送注册ID到服务器
     */
    public void registerPushId(final Context context, final Map<String, Object> params, final
    String pushProvider) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                ServiceData data = requestService(context, ServicePath.UrlTypeEnum.PushRegisterId, params);
                // Only a status of 1 with provider JPUSH sets j_push_updata_id_success; other
                // providers and failures leave no trace.
                if (data != null) {
                    if (data.getStatus() == 1) {
                        // The literal is the receiver, so a null pushProvider gives false rather
                        // than an exception, and any letter case of "jpush" matches.
                        if ("JPUSH".equalsIgnoreCase(pushProvider)) {
                            // 极光推送才需要保存上传状态
                            Utils.setBooleanPreference(context, "j_push_updata_id_success", true);
                        }
                    }
                }
            }
        });
    }

    /**
     * 上传数据给FCM服务器
     */
    public void uploadFcmToken(Context context, ServicePath.UrlTypeEnum type) {
        // Runs on the calling thread. The upload is skipped when the user id is not above 0 or no
        // fcm_token is stored, and the log masks a present token as "***".
        Long userId = UserSession.getInstance().getUserId(context);
        String token = Utils.getStringPreference(context, "fcm_token", "");
        Logger.logWarning(tag, "调用FCM推送上传接口 userId === " + userId + " token === "
                + (TextUtils.isEmpty(token) ? "" : "***"));
        if (userId <= 0 || TextUtils.isEmpty(token)) {
            return;
        }

        // registid carries the FCM token. The outcome is only logged and nothing is stored, so a
        // failed upload is repeated only if a caller invokes this again.
        HashMap<String, Object> params = new HashMap<>();
        params.put("pushProvider", "FCM");
        params.put("userId", userId);
        params.put("registid", token);

        String requestAddress = ServicePath.getFullUrl(context, type);
        String content = client.postJson(requestAddress, params);
        Logger.logError(tag, "FCM上传 接口 服务器返回来的数据：" + content);
        ServiceData data = JsonUtils.fromJsonSafe(content, ServiceData.class);
        if (data != null) {
            Logger.logWarning(tag, "FCM上传 接口 上传结果 status === " + data.getStatus() + " msg === " + data
                    .getMsg());
        } else {
            Logger.logError(tag, "FCM上传 接口 网络请求失败");
        }
    }

    /**
     * 更新消息列表
     */
    public void fetchMessages(final Context context) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                // A logged-in user sends token and userId with type 2; others send type 1 and no
                // identity.
                if (UserSession.getInstance().isLoggedIn(context)) {
                    params.put("token", UserSession.getInstance().getToken(context));
                    params.put("userId", UserSession.getInstance().getUserId(context));
                    // 使用登录用户身份
                    params.put("type", 2);
                } else {
                    // 未登录用户
                    params.put("type", 1);
                }
                // Fetches one page of up to 100 messages; messages beyond that are not requested.
                params.put("page", 1);
                params.put("pageSize", 100);
                params.put("time", TimeUtils.formatCurrentTimestamp());
                params.put("lang", Utils.getLanguageCode(context));
                params.put("os", "ANDROID");
                ServiceData response = new ServerApi().requestService(context, ServicePath.UrlTypeEnum.MyMessage,
                        params);
                // A missing reply, missing fields or a missing list returns without changing the
                // unread count.
                if (response == null || response.getFields() == null) {
                    return;
                }

                if (response.getFields().getList() == null) {
                    return;
                }

                // The unread count is derived by comparing this list with the locally stored ids
                // of read messages.
                List<MessageDetail> listMsg = response.getFields().getList();
                // 本地已读消息id
                Utils.updateUnreadCount(context, listMsg, Utils.getReadMessageIds(context));
            }
        });
    }


    //-----------------------   商城相关 -----------------------------

    /**
     * 刷新购物车数量
     */
    public void refreshCartNum(final Context context, final CartNumListener listener) {
        // Requires a user id above 0 and a non-empty token; otherwise nothing is requested and the
        // listener is not called.
        if (UserSession.getInstance().getUserId(context) <= 0 || TextUtils.isEmpty(UserSession
                .getInstance().getToken(context))) {
            // 未登录
            return;
        }

        // 更新UI
        final Handler handler = new Handler(new Handler.Callback() {
            // As in requestFlatAds, the Handler binds to the calling thread's Looper, so this must
            // be called from a Looper thread, and onNumChange runs there.
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 4097:
                        if (listener != null) {
                            listener.onNumChange(msg.arg1);
                        }
                        break;
                }
                return true;
            }
        });
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The map is sized for the two parameters it holds.
                Map<String, Object> params = new HashMap<>(2);
                params.put("userId", UserSession.getInstance().getUserId(context));
                params.put("token", UserSession.getInstance().getToken(context));
                ServiceData response = requestService(context, ServicePath.UrlTypeEnum.CartList, params);
                // A missing reply or a status other than 1 ends quietly; the listener hears only
                // about successful loads.
                if (response == null) {
                    // 网络异常
                    return;
                }
                if (response.getStatus() != 1) {
                    // 获取购物车列表失败
                    return;
                }

                // Sums getCount() over the goods whose isPresent() is false, across all cart
                // groups. For example, group A with counts 2 (false) and 1 (true), plus group B
                // with 3 (false), gives 5. A null or empty cart list gives 0.
                int num = 0;
                if (response.getFields().getCart() != null && response.getFields().getCart().size() >
                        0) {
                    // 遍历所有购物车分组
                    for (Cart cart : response.getFields().getCart()) {
                        // 遍历分组下的所有商品
                        List<CartGoods> goodsList = cart.getGoods();
                        if (goodsList != null) {
                            for (CartGoods goods : goodsList) {
                                if (!goods.isPresent()) {
                                    num += goods.getCount();
                                }
                            }
                        }
                    }
                }
                // arg1 carries the total and what 4097 is the only code the handler acts on; a
                // count of 0 is still delivered.
                Message message = handler.obtainMessage();
                message.what = 4097;
                message.arg1 = num;
                handler.sendMessage(message);
            }
        });
    }

}
