/*
 * Stand-in for the Google Play purchase screen and the in-app billing service behind it (Google
 * Play Billing cannot run here). GooglePayHelper starts it for a result; it answers at once and
 * finishes. The answer is "user cancelled" (RESULT_CANCELED, RESPONSE_CODE 1) unless a test's own
 * call to setNextResult gave it a signed purchase for the next answer. It signs nothing itself.
 * consume answers from the purchases it handed out.
 */
package com.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class BillingStandInActivity extends Activity {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static String nextPurchaseData;
    private static String nextSignature;
    private static final Set<String> ownedTokens = new HashSet<>();

    /** For tests only: the next purchase answers OK with this purchase JSON and its signature. */
    public static synchronized void setNextResult(String purchaseData, String signature) {
        nextPurchaseData = purchaseData;
        nextSignature = signature;
    }

    public static Intent buyIntent(Context context, String sku, String itemType, String payload) {
        return new Intent(context, BillingStandInActivity.class)
                .putExtra("sku", sku)
                .putExtra("itemType", itemType)
                .putExtra("developerPayload", payload);
    }

    /** @return 0 when the purchase token was handed out and not consumed yet, else 8 (item not owned) */
    public static synchronized int consume(String purchaseToken) {
        return ownedTokens.remove(purchaseToken) ? 0 : 8;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        synchronized (BillingStandInActivity.class) {
            if (nextPurchaseData == null) {
                data.putExtra(RESPONSE_CODE, 1);
                setResult(RESULT_CANCELED, data);
            } else {
                data.putExtra(RESPONSE_CODE, 0);
                data.putExtra(INAPP_PURCHASE_DATA, nextPurchaseData);
                data.putExtra(INAPP_DATA_SIGNATURE, nextSignature);
                try {
                    ownedTokens.add(new JSONObject(nextPurchaseData).optString("purchaseToken"));
                } catch (Exception e) {
                    // unreadable purchase data is handed on as it is
                }
                setResult(RESULT_OK, data);
                nextPurchaseData = null;
                nextSignature = null;
            }
        }
        finish();
    }
}
