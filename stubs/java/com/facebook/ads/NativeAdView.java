package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network native ad view (audience-network-sdk 5.8.0), which
 * cannot run here: the 5.8.0 classes only load the SDK from a Dalvik dex in the AAR's assets
 * (audience_network.dex), which a JVM cannot load, and 5.8.0 has no HEIGHT_100 type. Only the
 * template heights the app names are kept; no ad network answers on the JVM.
 */
public class NativeAdView {

    public enum Type {
        HEIGHT_100(100),
        HEIGHT_300(300);

        private final int height;

        Type(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }
}
