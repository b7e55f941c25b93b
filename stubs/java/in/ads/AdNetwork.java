// Stands in for the ad networks (Google AdMob and Facebook Audience Network) that in.ads asks for an ad.
// No ad network is reachable from this build, and the app's ad unit ids are placeholders, so every
// request answers "no fill" and no ad is ever served.
package in.ads;

import android.content.Context;

class AdNetwork {

    interface Callback {
        void onLoaded(Object ad);

        void onFailed(AdError error);
    }

    static void request(Context context, AdsConst.AdsPlatform platform, String placementId, String format, Callback callback) {
        callback.onFailed(new AdError(AdError.NO_FILL, "no fill"));
    }
}
