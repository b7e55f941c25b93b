/*
 * Handles WeChat Pay. register is a static call that registers the app id. pay checks that WeChat
 * is installed and that the order's payData has a prepay id and sign. It then sends all payData
 * fields and maps the returned code to exactly one callback method.
 */
package cc.dorledex.major.common.util.payment;

import android.content.Context;
import android.text.TextUtils;

import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.PayData;

import com.tencent.wxpay.WeChatPayStandIn;

/**
 * 微信支付：注册应用后，按下单接口返回的 payData 发起支付并回调结果
 */
public class WeChatHelper {

    private static final String TAG = WeChatHelper.class.getSimpleName();

    private static WeChatHelper instance;

    private WeChatHelper() {
    }

    public static void register(Context context, String appId) {
        boolean registered = WeChatPayStandIn.registerApp(appId);
        Logger.logError(TAG, "register:" + registered);
    }

    public static synchronized WeChatHelper getInstance() {
        if (instance == null) {
            instance = new WeChatHelper();
        }
        return instance;
    }

    public void pay(Fields payFields, WeChatCallback callback) {
        // The checks run in this order, so a missing app reports 1 even when the pay data is also
        // bad.
        if (!WeChatPayStandIn.isWXAppInstalled()) {
            callback.onError(1);
            return;
        }
        PayData payData = payFields == null ? null : payFields.getPayData();
        if (payData == null || TextUtils.isEmpty(payData.getPrepayId()) || TextUtils.isEmpty(payData.getSign())) {
            callback.onError(2);
            return;
        }
        // The result comes back as a return value, so the callback runs on the caller's thread
        // before pay returns. Any code other than OK or user cancel becomes error 3.
        int errCode = WeChatPayStandIn.pay(payData.getAppId(), payData.getPartnerId(), payData.getPrepayId(),
                payData.getPackageValue(), payData.getNonceStr(), payData.getTimestamp(), payData.getSign());
        Logger.logError(TAG, "pay errCode:" + errCode);
        if (errCode == WeChatPayStandIn.ERR_OK) {
            callback.onSuccess();
        } else if (errCode == WeChatPayStandIn.ERR_USER_CANCEL) {
            callback.onCancel();
        } else {
            callback.onError(3);
        }
    }

    public interface WeChatCallback {
        void onSuccess();

        // 1 未安装微信或版本过低，2 参数错误，3 支付失败
        void onError(int type);

        void onCancel();
    }
}
