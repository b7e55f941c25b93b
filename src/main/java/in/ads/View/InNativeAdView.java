/*
 * Both methods pass the NativeAds result to AdNetwork.render with a platform and a height: 0 for
 * google, the view type's height for facebook. Call them after a successful load, since getAd is
 * null before that.
 */
package in.ads.View;

import android.content.Context;
import android.view.View;

import com.facebook.ads.NativeAdView;

import in.ads.AdNetwork;
import in.ads.AdsConst;
import in.ads.NativeAds;

/**
 * 把加载好的原生广告做成视图，广告不是该平台的时返回null
 */
public class InNativeAdView {

    public static View renderGoogleNative(Context context, NativeAds nativeAds) {
        return AdNetwork.render(context, nativeAds.getAd(), AdsConst.AdsPlatform.google, 0);
    }

    public static View renderFbNative(Context context, NativeAds nativeAds, NativeAdView.Type type) {
        return AdNetwork.render(context, nativeAds.getAd(), AdsConst.AdsPlatform.facebook, type.getHeight());
    }
}
