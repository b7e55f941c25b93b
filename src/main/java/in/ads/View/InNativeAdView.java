package in.ads.View;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import in.ads.NativeAds;

/**
 * 把加载好的原生广告做成视图，广告不是该平台的时返回null
 */
public class InNativeAdView {

    public static View renderGoogleNative(Context context, NativeAds nativeAds) {
        Object ad = nativeAds.getAd();
        if (!(ad instanceof NativeAppInstallAd)) {
            return null;
        }
        NativeAppInstallAd installAd = (NativeAppInstallAd) ad;
        NativeAppInstallAdView adView = new NativeAppInstallAdView(context);
        TextView headline = new TextView(context);
        headline.setText(installAd.getHeadline());
        adView.addView(headline);
        adView.setHeadlineView(headline);
        adView.setNativeAd(installAd);
        return adView;
    }

    public static View RenderFbNative(Context context, NativeAds nativeAds, NativeAdView.Type type) {
        Object ad = nativeAds.getAd();
        if (!(ad instanceof NativeAd)) {
            return null;
        }
        return NativeAdView.render(context, (NativeAd) ad, type);
    }
}
