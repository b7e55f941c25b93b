/*
 * Drives Google Play in-app purchases in a fixed order. init supplies the activity and public key.
 * purchase stores the callback and item type, then starts the buy screen. The host activity must
 * forward onActivityResult to handleActivityResult, which verifies the returned signature and
 * reports once through the stored callback. A verified purchase can then go to consume, and
 * release drops the activity and any pending callback.
 */
package cc.dorledex.major.common.util.googlepayutil;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ThreadUtil;

import com.android.billing.BillingStandInActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Google Play 应用内购买：打开购买页（结果经 onActivityResult 请求码 12289 交给 handleActivityResult），
 * 用服务器下发的公钥校验购买数据的签名，消耗已购商品
 */
public class GooglePayHelper {

    private static final String TAG = GooglePayHelper.class.getSimpleName();

    public static final int REQUEST_CODE = 12289;

    /**
     * 回调中的 responseCode：Google Play 的响应码，或下面的本地错误码
     */
    // 支付不可用：未初始化或没有公钥
    public static final int ERROR_UNAVAILABLE = -1002;
    // 签名校验失败
    public static final int ERROR_VERIFY_FAILED = -1003;
    // 用户取消
    public static final int ERROR_USER_CANCELLED = -1005;
    // 购买数据缺失或无法解析
    public static final int ERROR_BAD_RESPONSE = -1008;

    private Activity activity;
    private String publicKey;
    private String itemType;
    private GooglePayCallback callback;

    public interface GooglePayCallback {
        /**
         * @param status 1 购买成功且签名校验通过，0 失败
         */
        void onPayResult(int status, String msg, GooglePurchase purchase, int responseCode);
    }

    public void init(Activity activity, String publicKey) {
        this.activity = activity;
        this.publicKey = publicKey;
    }

    public boolean isReady() {
        return activity != null && !TextUtils.isEmpty(publicKey);
    }

    /**
     * @param itemType inapp 或 subs，为空时按 inapp
     * @param payload  开发者数据（用户id），随购买返回
     */
    public void purchase(String sku, String itemType, GooglePayCallback callback, String payload) {
        // When not ready, the callback runs at once on the caller's thread and nothing is stored.
        if (!isReady()) {
            callback.onPayResult(0, "Google Play billing is not available", null, ERROR_UNAVAILABLE);
            return;
        }
        // Only one callback is kept, so a second purchase made before the first result arrives
        // replaces it. The item type is saved so the result is tagged with the type that was
        // bought.
        this.callback = callback;
        this.itemType = TextUtils.isEmpty(itemType) ? "inapp" : itemType;
        activity.startActivityForResult(BillingStandInActivity.buyIntent(activity, sku, this.itemType, payload), REQUEST_CODE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        // The field is cleared before calling out, so a repeated or late result for the same
        // request is ignored instead of being reported twice.
        GooglePayCallback payCallback = callback;
        callback = null;
        if (data == null) {
            payCallback.onPayResult(0, "No purchase result", null, ERROR_BAD_RESPONSE);
            return;
        }
        // A missing response extra reads as 0, so RESULT_OK alone is enough to reach verification.
        int response = data.getIntExtra(BillingStandInActivity.RESPONSE_CODE, 0);
        Logger.logError(TAG, "resultCode:" + resultCode + ",response:" + response);
        // Outcomes: RESULT_OK with response 0 goes to verification, RESULT_OK with any other
        // response passes that code through, and every other resultCode is reported as a user
        // cancel, whatever the response.
        if (resultCode == Activity.RESULT_OK && response == 0) {
            String signData = data.getStringExtra(BillingStandInActivity.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(BillingStandInActivity.INAPP_DATA_SIGNATURE);
            if (signData == null || signature == null) {
                payCallback.onPayResult(0, "No purchase data", null, ERROR_BAD_RESPONSE);
            } else if (!verify(signData, signature)) {
                payCallback.onPayResult(0, "Signature verification failed", null, ERROR_VERIFY_FAILED);
            } else {
                GooglePurchase purchase;
                try {
                    purchase = new GooglePurchase(itemType, signData, signature);
                } catch (Exception e) {
                    payCallback.onPayResult(0, "Unreadable purchase data", null, ERROR_BAD_RESPONSE);
                    return;
                }
                payCallback.onPayResult(1, "Success", purchase, 0);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            payCallback.onPayResult(0, "Purchase failed", null, response);
        } else {
            payCallback.onPayResult(0, "User cancelled", null, ERROR_USER_CANCELLED);
        }
    }

    /**
     * 购买数据须由公钥对应的私钥签名（SHA1withRSA），公钥为 Base64 的 X.509 编码
     */
    private boolean verify(String signData, String signature) {
        try {
            // The key is decoded from Base64 on every call. Bad Base64, a malformed key or a
            // malformed signature all throw and end as false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.logError(TAG, "verify err:" + e);
            return false;
        }
    }

    /**
     * 消耗应用内商品，之后可以再次购买
     */
    public void consume(final GooglePurchase purchase) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread and the response is only logged, so the caller gets no
                // signal about whether consumption worked.
                int response = BillingStandInActivity.consume(purchase.getToken());
                Logger.logError(TAG, "consume response:" + response);
            }
        });
    }

    public void release() {
        // Afterwards isReady is false until init runs again, and any result that still arrives is
        // dropped because no callback is left.
        activity = null;
        callback = null;
    }
}
