/*
 * Stand-in for the PayPal checkout screen of the PayPal mobile SDK (PayPal cannot be reached here).
 * PayPalHelper starts it for a result; it answers at once and finishes: RESULT_EXTRAS_INVALID
 * without a client id, otherwise "cancelled" (RESULT_CANCELED) unless a test's own call to
 * setNextResult gave a payment id for the next answer (RESULT_OK, state "approved").
 */
package com.paypal.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class PayPalStandInActivity extends Activity {

    public static final int RESULT_EXTRAS_INVALID = Activity.RESULT_FIRST_USER + 1;
    public static final String EXTRA_PAYMENT_ID = "payment_id";
    public static final String EXTRA_STATE = "state";

    private static String nextPaymentId;

    /** For tests only: the next payment is approved under this id. */
    public static synchronized void setNextResult(String paymentId) {
        nextPaymentId = paymentId;
    }

    public static Intent paymentIntent(Context context, String clientId, String amount, String currency,
                                       String description, String invoiceNumber, String custom) {
        return new Intent(context, PayPalStandInActivity.class)
                .putExtra("clientId", clientId)
                .putExtra("amount", amount)
                .putExtra("currency", currency)
                .putExtra("description", description)
                .putExtra("invoiceNumber", invoiceNumber)
                .putExtra("custom", custom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (PayPalStandInActivity.class) {
            if (TextUtils.isEmpty(getIntent().getStringExtra("clientId"))) {
                setResult(RESULT_EXTRAS_INVALID);
            } else if (nextPaymentId == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAYMENT_ID, nextPaymentId).putExtra(EXTRA_STATE, "approved"));
                nextPaymentId = null;
            }
        }
        finish();
    }
}
