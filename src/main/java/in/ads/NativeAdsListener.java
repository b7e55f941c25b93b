/*
 * Declares nothing beyond AdsListener; it only narrows NativeAds.setListener's parameter.
 */
package in.ads;

public interface NativeAdsListener extends AdsListener {
}
