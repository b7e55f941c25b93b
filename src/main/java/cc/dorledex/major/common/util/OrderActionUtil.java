/*
 * Drives the order flows that talk to the server: payment verification, resending of payments
 * saved after a failed attempt, pre-payment status checks and cancellation, plus preloading the
 * VIP category. When a verification gets no response, the payment is saved through DbUtils;
 * verifyPendingOrders and checkOrderStatus resend it and delete the record once the server
 * answers. Results reach callers as Handler messages whose what is a server status or a local
 * code. The blocking methods run on the caller's thread, and the others run on ThreadUtil.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.db.DbUtils;
import cc.dorledex.major.entity.Order;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.VerifyData;
import cc.dorledex.major.entity.VerifyParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单的操作：支付验签（失败的保存在数据库中稍后重新验签）、支付前检查订单状态、取消订单
 */
public class OrderActionUtil {

    /**
     * Tag for the pending-count log line in verifyPendingOrders.
     */
    private static final String TAG = OrderActionUtil.class.getSimpleName();

    /**
     * handleAction: 预先加载会员商品分类，订单页面据此区分会员商品
     */
    private static final int ACTION_LOAD_VIP_CATEGORY = 1;

    /**
     * checkOrderStatus 的结果：订单仍可支付
     */
    private static final int ORDER_PAYABLE = 12289;
    /**
     * checkOrderStatus 的结果：订单状态已变化（已支付、已取消或已过期）
     */
    private static final int ORDER_CHANGED = 12290;

    /**
     * 执行后台的订单动作，目前只有 ACTION_LOAD_VIP_CATEGORY
     */
    public static void handleAction(int action, final Context context) {
        // Any other action value is ignored. The call runs on ThreadUtil because loadVipCategory
        // blocks on the network; its return value is dropped, and what matters is the category id
        // it caches.
        if (action == ACTION_LOAD_VIP_CATEGORY) {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    PropertyFormatter.loadVipCategory(context);
                }
            });
        }
    }

    /**
     * 同步当前登录用户的订单：把之前验签失败保存的支付重新提交验签。未登录时不做处理
     */
    public static void syncOrders(Context context) {
        // Signed-out users are skipped, and the user id comes from the current session.
        if (UserSession.getInstance().isLoggedIn(context)) {
            verifyPendingOrders(context, UserSession.getInstance().getUserId(context));
        }
    }

    /**
     * 在后台把该用户保存的验签失败记录重新提交，服务器有应答的记录从数据库中删除
     */
    public static void verifyPendingOrders(final Context context, final long userId) {
        // A user id of 0 or below opens no database and starts no thread.
        if (userId <= 0) {
            return;
        }
        // The task holds the application context rather than the passed one, which may be an
        // activity.
        final Context appContext = context.getApplicationContext();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                DbUtils dbUtils = openDb(appContext);
                List<VerifyParams> pending = dbUtils.getVerifyFailsByUser(userId);
                // Logs the count, or 0 when the lookup returned null.
                Logger.logError(TAG, "pending verifications:" + (pending != null ? pending.size() : 0));
                if (pending != null) {
                    for (VerifyParams params : pending) {
                        // Any response, whatever its status, deletes the record, so a payment the
                        // server rejects is not resent; only payments that still get no response
                        // stay. With three saved and the second unreachable, the first and third
                        // are deleted and the second waits for the next sync.
                        if (requestVerify(appContext, params) != null) {
                            dbUtils.deleteVerifyFail(userId, params.getOrderId());
                        }
                    }
                }
            }
        });
    }

    /**
     * 支付完成后提交服务器验签。Blocks on the network: call it off the main thread.
     * The handler gets what = the server status (1 verified) with the message as obj, or 257
     * when the server could not be reached; the payment is then kept for verifyPendingOrders.
     */
    public static void verifyOrder(Context context, VerifyData verifyData, OrderFields orderFields,
                                   String payPlatform, Handler handler, String category,
                                   double salePrice, String currencyName) {
        // The params are built first, so the same object can be sent now and saved unchanged if
        // the server is unreachable.
        VerifyParams params = new VerifyParams();
        params.setUserId(UserSession.getInstance().getUserId(context));
        params.setOrderId(orderFields.getOrderId());
        params.setOrderCode(orderFields.getOrderCode());
        params.setPayPlatform(payPlatform);
        params.setVerification(verifyData.getSignData());
        params.setSign(verifyData.getSignature());
        params.setPaypalId(verifyData.getPaypalId());
        params.setCategory(category);
        // The pay account rides in the extra field and is sent as payAccount.
        params.setExtra(verifyData.getPayAccount());
        // salePrice and currency go only into this request; VerifyParams has no place for them, so
        // a later resend from the database goes without them.
        Map<String, Object> extra = new HashMap<>();
        extra.put("salePrice", salePrice);
        extra.put("currency", currencyName);
        ServiceData serviceData = requestVerify(context, params, extra);
        // The message comes from the caller's handler, so it is delivered on that handler's
        // thread.
        Message msg = handler.obtainMessage();
        if (serviceData != null) {
            // The server status, such as 1 for verified, is passed through as what, with the
            // server text in obj.
            msg.what = serviceData.getStatus();
            msg.obj = serviceData.getMsg();
        } else {
            // 网络异常，保存下来稍后重新验签
            openDb(context.getApplicationContext()).saveVerifyFail(params);
            msg.what = 257;
        }
        handler.sendMessage(msg);
    }

    private static DbUtils openDb(Context context) {
        // A new DbUtils is made on each call, on the path set in InVpnApplication.onCreate.
        return new DbUtils(context, Constants.dbPathFormat);
    }

    private static ServiceData requestVerify(Context context, VerifyParams params) {
        // Resends use this overload, which passes no extra values.
        return requestVerify(context, params, null);
    }

    private static ServiceData requestVerify(Context context, VerifyParams params, Map<String, Object> extra) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", params.getUserId());
        map.put("token", UserSession.getInstance().getToken(context));
        map.put("orderId", params.getOrderId());
        map.put("orderCode", params.getOrderCode());
        map.put("payPlatform", params.getPayPlatform());
        map.put("verification", params.getVerification());
        map.put("sign", params.getSign());
        // paypalId and payAccount are sent only when non-empty; otherwise their keys are absent.
        if (!TextUtils.isEmpty(params.getPaypalId())) {
            map.put("paypalId", params.getPaypalId());
        }
        map.put("category", params.getCategory());
        if (!TextUtils.isEmpty(params.getExtra())) {
            map.put("payAccount", params.getExtra());
        }
        if (extra != null) {
            // Extra keys are added after the fixed ones and can replace them.
            map.putAll(extra);
        }
        // The timestamp is set last, at send time, so a resend carries the time of the resend and
        // no extra entry can replace it.
        map.put("time", TimeUtils.formatCurrentTimestamp());
        // A null result means no response, and the callers treat it as unreachable.
        return new ServerApi().requestService(context, ServicePath.UrlTypeEnum.PayVerify, map);
    }

    /**
     * 支付前检查订单状态，结果在 handler 上返回：ORDER_PAYABLE 可以继续支付，ORDER_CHANGED 订单已变化。
     * A payment of this order kept from a failed verification is verified again first, so an order
     * already paid is not paid twice. Other results: what = server status, or 4097 without response.
     */
    public static void checkOrderStatus(final Context context, final long userId, final long orderId,
                                        final Handler handler) {
        final Context appContext = context.getApplicationContext();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                DbUtils dbUtils = openDb(appContext);
                // A payment for this order, kept from a failed verification, is looked up first.
                VerifyParams kept = dbUtils.getVerifyFail(appContext, userId, orderId);
                if (kept != null) {
                    ServiceData verified = requestVerify(appContext, kept);
                    if (verified != null) {
                        dbUtils.deleteVerifyFail(userId, orderId);
                        // Status 1 means the saved payment paid the order, so the handler gets
                        // ORDER_CHANGED without asking for the order detail. Any other answer has
                        // already removed the record and falls through to the detail query; no
                        // answer leaves the record in place and also falls through.
                        if (verified.getStatus() == 1) {
                            msg.what = ORDER_CHANGED;
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                }
                Map<String, Object> params = new HashMap<>();
                params.put("userId", userId);
                params.put("token", UserSession.getInstance().getToken(appContext));
                params.put("time", TimeUtils.formatCurrentTimestamp());
                params.put("orderId", orderId);
                ServiceData serviceData = new ServerApi().requestServiceWithPropertyAdapter(appContext,
                        ServicePath.UrlTypeEnum.OrderDetail, params);
                if (serviceData == null) {
                    // 4097 when the detail request gets no response.
                    msg.what = 4097;
                } else if (serviceData.getStatus() == 1 && serviceData.getFields() != null) {
                    // 订单状态 1 为未支付
                    msg.what = serviceData.getFields().getStatus() == 1 ? ORDER_PAYABLE : ORDER_CHANGED;
                } else {
                    // Reached for a server status other than 1, and also for status 1 without
                    // fields; in that case what is 1 rather than ORDER_PAYABLE.
                    msg.what = serviceData.getStatus();
                    msg.obj = serviceData.getMsg();
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 取消订单。Blocks on the network: call it off the main thread. The handler gets what = the
     * server status (1 canceled) with the message as obj, or 4097 when there is no response.
     */
    public static void cancelOrderRequest(Context context, Order order, Handler handler) {
        Map<String, Object> params = new HashMap<>();
        // User id and token come from the session, not from the order; the order supplies only its
        // id and code.
        params.put("userId", UserSession.getInstance().getUserId(context));
        params.put("token", UserSession.getInstance().getToken(context));
        params.put("orderId", order.getOrderId());
        params.put("orderCode", order.getOrderCode());
        params.put("time", TimeUtils.formatCurrentTimestamp());
        ServiceData serviceData = new ServerApi().requestService(context, ServicePath.UrlTypeEnum.OrderCancel, params);
        Message msg = handler.obtainMessage();
        if (serviceData != null) {
            msg.what = serviceData.getStatus();
            msg.obj = serviceData.getMsg();
        } else {
            msg.what = 4097;
        }
        handler.sendMessage(msg);
    }
}
