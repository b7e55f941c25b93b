/*
 * Wraps PayPal checkout in one shared instance whose calls run in order. setClientId stores an id,
 * and init copies it into the configuration used for payments. startPayment opens the payment
 * activity with that id and the order details. handleActivityResult maps the returned result code
 * to exactly one listener method.
 */
package cc.dorledex.major.common.util.payment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.entity.PayInfo;

import com.paypal.android.PayPalStandInActivity;

/**
 * PayPal 支付：设置 client id 并初始化后打开 PayPal 付款页（请求码 4097），
 * 结果经 onActivityResult 交给 handleActivityResult 解析
 */
public class PayPalHelper {

    private static final String TAG = PayPalHelper.class.getSimpleName();

    public static final int REQUEST_CODE = 4097;

    private static PayPalHelper instance;

    private String clientId;
    // init 时生效的 client id
    private String configuredClientId;

    private PayPalHelper() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized PayPalHelper getInstance() {
        if (instance == null) {
            instance = new PayPalHelper();
        }
        return instance;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void init(Activity activity) {
        // A later setClientId has no effect on payments until init runs again; if init never ran,
        // the payment intent gets a null id.
        configuredClientId = clientId;
        Logger.logError(TAG, "init, client id set:" + !TextUtils.isEmpty(configuredClientId));
    }

    public void startPayment(Activity activity, PayInfo payInfo) {
        Intent intent = PayPalStandInActivity.paymentIntent(activity, configuredClientId, payInfo.getPrice(),
                payInfo.getCurrency(), payInfo.getDesc(), payInfo.getOrderCode(), payInfo.getOrderId());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data, PayPalListener listener) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        Logger.logError(TAG, "resultCode:" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK without a payment id counts as failure. With an id, the second argument to
            // onSuccess carries the EXTRA_STATE value.
            String paymentId = data == null ? null : data.getStringExtra(PayPalStandInActivity.EXTRA_PAYMENT_ID);
            if (TextUtils.isEmpty(paymentId)) {
                listener.onFailure();
            } else {
                listener.onSuccess(paymentId, data.getStringExtra(PayPalStandInActivity.EXTRA_STATE));
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode == PayPalStandInActivity.RESULT_EXTRAS_INVALID) {
            listener.onInvalidConfiguration();
        } else {
            listener.onOtherResult();
        }
    }

    public interface PayPalListener {
        // 付款成功：PayPal 付款 id 与状态
        void onSuccess(String payPalId, String errorCode);

        // 付款结果无法解析
        void onFailure();

        void onCancel();

        void onOtherResult();

        // client id 等配置无效
        void onInvalidConfiguration();
    }
}
