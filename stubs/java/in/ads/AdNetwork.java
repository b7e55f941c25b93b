// Stands in for the ad networks (Google AdMob and Facebook Audience Network) that in.ads asks for an ad.
// No ad network is reachable from this build, and the app's ad unit ids are placeholders, so every
// request answers "no fill" and no ad is ever served.
package in.ads;

import android.content.Context;
import android.view.View;

public class AdNetwork {

    interface Callback {
        void onLoaded(Object ad);

        void onFailed(AdError error);
    }

    static void request(Context context, AdsConst.AdsPlatform platform, String placementId, String format, Callback callback) {
        // This fails inside the request call itself, whereas AdMob and Audience Network report
        // load results later, after the request returns.
        callback.onFailed(new AdError(AdError.NO_FILL, "no fill"));
    }

    /** The view of a loaded ad of that network at the given height; none is ever loaded here. */
    public static View render(Context context, Object ad, AdsConst.AdsPlatform platform, int height) {
        return null;
    }
}
