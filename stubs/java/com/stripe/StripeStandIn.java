/*
 * Stand-in for Stripe's card service (Stripe cannot be reached here): it turns a card into a charge
 * token. Without a publishable key the card fails ("invalid configuration"); otherwise the card is
 * declined (no token) unless a test's own call to setNextToken gave the token of the next card.
 */
package com.stripe;

import android.text.TextUtils;

public class StripeStandIn {

    private static String nextToken;

    /** For tests only: the next card is accepted under this token. */
    public static synchronized void setNextToken(String token) {
        nextToken = token;
    }

    /**
     * Returns the token of a paid card, or null when the card is declined. Throws
     * IllegalArgumentException without a publishable key.
     */
    public static synchronized String createToken(String publishableKey, String number, int expMonth,
                                                  int expYear, String cvc, String country) {
        if (TextUtils.isEmpty(publishableKey)) {
            throw new IllegalArgumentException("invalid configuration: no publishable key");
        }
        String token = nextToken;
        nextToken = null;
        return token;
    }
}
