package cc.dorledex.major.callback;

/**
 * Single callback that receives the ad platform and the placement id of an ad that loaded.
 */
public interface AdsLoadsSuccesSpl {
    void onLoadSuccess(String adsPlatform, String placementId);
}
