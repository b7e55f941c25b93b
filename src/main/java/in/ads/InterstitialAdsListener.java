/*
 * Declares nothing beyond AdsListener; it only narrows what InterstitialAds.setListener accepts.
 */
package in.ads;

public interface InterstitialAdsListener extends AdsListener {
}
