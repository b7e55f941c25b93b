/*
 * Builds lookup maps from ad platform to ad unit identifier, one method per ad format, each map
 * holding one google entry and one facebook entry. Every call creates a new HashMap, so a caller
 * may change the returned map without affecting later calls, and the methods share no state.
 * getFacebookAdIdByIndex differs: it returns a map with only a facebook entry, chosen by a numeric
 * index.
 */
package cc.dorledex.major.common.util;

import in.ads.AdsConst;

import java.util.HashMap;
import java.util.Map;

public class AdUnitIds {

    public static Map<AdsConst.AdsPlatform, String> getSplashAdIds() {
        Map<AdsConst.AdsPlatform, String> map = new HashMap<>();

        map.put(AdsConst.AdsPlatform.google, "<ADMOB_SPLASH_AD_UNIT_ID>");

        map.put(AdsConst.AdsPlatform.facebook, "<FACEBOOK_SPLASH_PLACEMENT_ID>");

        return map;
    }

    public static Map<AdsConst.AdsPlatform, String> getBannerAdIds() {
        Map<AdsConst.AdsPlatform, String> map = new HashMap<>();

        map.put(AdsConst.AdsPlatform.google, "<ADMOB_BANNER_AD_UNIT_ID>");

        map.put(AdsConst.AdsPlatform.facebook, "<FACEBOOK_BANNER_PLACEMENT_ID>");

        return map;
    }

    public static Map<AdsConst.AdsPlatform, String> getInterstitialAdIds() {
        Map<AdsConst.AdsPlatform, String> map = new HashMap<>();

        map.put(AdsConst.AdsPlatform.google, "<ADMOB_INTERSTITIAL_AD_UNIT_ID>");

        map.put(AdsConst.AdsPlatform.facebook, "<FACEBOOK_INTERSTITIAL_PLACEMENT_ID>");

        return map;
    }

    public static Map<AdsConst.AdsPlatform, String> getRewardAdIds() {
        Map<AdsConst.AdsPlatform, String> map = new HashMap<>();

        map.put(AdsConst.AdsPlatform.google, "<ADMOB_REWARD_AD_UNIT_ID>");

        map.put(AdsConst.AdsPlatform.facebook, "<FACEBOOK_REWARD_PLACEMENT_ID>");

        return map;
    }

    public static Map<AdsConst.AdsPlatform, String> getNativeAdIds() {
        Map<AdsConst.AdsPlatform, String> map = new HashMap<>();

        map.put(AdsConst.AdsPlatform.google, "<ADMOB_NATIVE_AD_UNIT_ID>");

        map.put(AdsConst.AdsPlatform.facebook, "<FACEBOOK_NATIVE_PLACEMENT_ID>");

        return map;
    }

    public static Map<AdsConst.AdsPlatform, String> getVideoAdIds() {
        Map<AdsConst.AdsPlatform, String> map = new HashMap<>();

        map.put(AdsConst.AdsPlatform.google, "<ADMOB_VIDEO_AD_UNIT_ID>");

        map.put(AdsConst.AdsPlatform.facebook, "<FACEBOOK_VIDEO_PLACEMENT_ID>");

        return map;
    }

    /**
     * Indexes 1 to 4 each pick their own placement string. Any other value, such as 0, -1 or 5,
     * falls to the default and gets the same string as index 1. Looking up the google key in the
     * result returns null because only the facebook key is put.
     */
    public static Map<AdsConst.AdsPlatform, String> getFacebookAdIdByIndex(int index) {
        // The initial capacity of 16 only sizes the table; the map ends up holding a single entry.
        Map<AdsConst.AdsPlatform, String> map = new HashMap<>(16);

        String adId;
        switch (index) {
            case 1:
                adId = "<FACEBOOK_PLACEMENT_ID_1>";
                break;
            case 2:
                adId = "<FACEBOOK_PLACEMENT_ID_2>";
                break;
            case 3:
                adId = "<FACEBOOK_PLACEMENT_ID_3>";
                break;
            case 4:
                adId = "<FACEBOOK_PLACEMENT_ID_4>";
                break;
            default:
                adId = "<FACEBOOK_PLACEMENT_ID_1>";
                break;
        }
        map.put(AdsConst.AdsPlatform.facebook, adId);

        return map;
    }
}
