package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads (play-services-ads 8.4.0), which cannot run here: its classes
 * need the internals of play-services-basement 8.4.0, while the build holds basement 16.0.1 for
 * play-services-auth 16.0.1, so MobileAds.initialize fails with NoClassDefFoundError
 * (com.google.android.gms.dynamic.zzg) under Robolectric; basement 8.4.0 is not served. No ad
 * network answers on the JVM, so initializing has nothing to set up.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
