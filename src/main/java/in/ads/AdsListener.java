/*
 * For each platform Ads calls onOneStartLoad, then onOneLoadFial or onLoadSuccess; onLoadFail
 * comes once when the chain ends. Ads itself never calls the show, click or close methods.
 */
package in.ads;

/**
 * 广告加载、展示的回调，平台名为AdsConst.AdsPlatform的名称
 */
public interface AdsListener {
    /**
     * 开始向一个平台请求
     * @param timeoutLimit 等待该平台的毫秒数
     */
    void onOneStartLoad(String platform, String placementId, int timeoutLimit);

    /**
     * 一个平台请求失败或超时，之后请求下一个平台
     */
    void onOneLoadFial(String platform, String placementId, AdError error);

    void onLoadSuccess(String platform, String placementId);

    /**
     * 所有平台都失败，或者总的等待时间用完
     */
    void onLoadFail(String platform, String placementId, AdError error);

    void onShowSuccess(String platform, String placementId);

    void onClick(String platform);

    void onClose(String platform);
}
