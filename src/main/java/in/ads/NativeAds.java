/*
 * Requests the "native" format through Ads; width and height are accepted but never stored. pause
 * and resume only log the serving platform, which prints as "null" until a load succeeds.
 */
package in.ads;

import android.content.Context;

import java.util.Map;

/**
 * 原生广告
 */
public class NativeAds extends Ads {

    /**
     * width、height：调用方留给广告的宽高（dp），各平台的原生广告按自己的布局显示，这里不再使用
     */
    public NativeAds(Context context, Map<AdsConst.AdsPlatform, String> placementIds, int width, int height) {
        super(context, placementIds);
    }

    @Override
    String format() {
        return "native";
    }

    public void setListener(NativeAdsListener listener) {
        setAdsListener(listener);
    }

    // 原生广告没有需要暂停的播放
    public void pause() {
        Log.e("pause", String.valueOf(getLoadFrom()));
    }

    public void resume() {
        Log.e("resume", String.valueOf(getLoadFrom()));
    }
}
