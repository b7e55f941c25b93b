/*
 * Requests the "interstitial" format through Ads; setListener only narrows the listener type
 * before passing it to setAdsListener.
 */
package in.ads;

import android.content.Context;

import java.util.Map;

/**
 * 插屏广告
 */
public class InterstitialAds extends Ads {

    public InterstitialAds(Context context, Map<AdsConst.AdsPlatform, String> placementIds) {
        super(context, placementIds);
    }

    @Override
    String format() {
        return "interstitial";
    }

    public void setListener(InterstitialAdsListener listener) {
        setAdsListener(listener);
    }
}
