/*
 * Runs a load as a chain over the platforms: load resets the result and sets a deadline, then
 * loadNext posts a timeout and asks AdNetwork for the next platform that has a placement id.
 * Whichever of the network callback and the timeout comes first decides that step, and a failure
 * goes through onFail back into loadNext at the next index. Round numbers and a per-step flag turn
 * late answers into no-ops.
 */
package in.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Map;

/**
 * 按AdsPlatform的顺序依次请求各平台的广告，直到有一个加载成功。
 * 每个平台最多等待AdsSdk.setWaitTimeOut保存的时间，整次加载最多等待总的超时时间。
 */
abstract class Ads {
    static final long DEFAULT_TIMEOUT = 5000L;
    static final long DEFAULT_SUM_TIMEOUT = 10000L;

    protected Context context;
    private Map<AdsConst.AdsPlatform, String> placementIds;
    private AdsListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Object ad;
    private AdsConst.AdsPlatform loadFrom;
    // 每次load加一，之前那次加载迟到的结果不再处理
    private int round;
    private long deadline;
    private boolean destroyed;

    Ads(Context context, Map<AdsConst.AdsPlatform, String> placementIds) {
        this.context = context;
        this.placementIds = placementIds;
    }

    abstract String format();

    void setAdsListener(AdsListener listener) {
        this.listener = listener;
    }

    /**
     * @param sumTimeout 总的等待毫秒数，不大于0时使用保存的总超时时间
     */
    public void load(long sumTimeout) {
        if (destroyed) {
            return;
        }
        // Bumping round first makes callbacks and timeouts of an earlier load see a stale myRound
        // and return.
        round++;
        ad = null;
        loadFrom = null;
        // Clears the previous load's pending timeout so it cannot fire into this one.
        handler.removeCallbacksAndMessages(null);
        if (sumTimeout <= 0) {
            sumTimeout = Util.getLong(context, "sum_timeout", DEFAULT_SUM_TIMEOUT);
        }
        deadline = SystemClock.uptimeMillis() + sumTimeout;
        loadNext(round, 0, null, null, null);
    }

    private void loadNext(final int myRound, int index, String lastPlatform, String lastPlacementId, AdError lastError) {
        AdsConst.AdsPlatform[] platforms = AdsConst.AdsPlatform.values();
        // Platforms without a placement id are skipped: with only facebook mapped, index goes from
        // 0 to 1.
        while (index < platforms.length && placementIds.get(platforms[index]) == null) {
            index++;
        }
        long left = deadline - SystemClock.uptimeMillis();
        // With no platform or no time left, the last step's error is reported; a TIMEOUT error is
        // made only when there is none, such as when no platform had an id.
        if (index >= platforms.length || left <= 0) {
            Log.e("load", "fail " + lastError);
            if (listener != null) {
                listener.onLoadFail(lastPlatform, lastPlacementId,
                        lastError != null ? lastError : new AdError(AdError.TIMEOUT, "wait time out"));
            }
            return;
        }

        final AdsConst.AdsPlatform platform = platforms[index];
        final String placementId = placementIds.get(platform);
        final int nextIndex = index + 1;
        // The step waits the smaller of the time left and the platform's setting: 3000 ms left
        // against 5000 gives 3000.
        long wait = Math.min(left, Util.getLong(context, platform + "_timeout", DEFAULT_TIMEOUT));
        // Shared by the timeout and the network callback so only the first of them acts on this
        // step.
        final boolean[] answered = new boolean[1];

        if (listener != null) {
            listener.onOneStartLoad(platform.toString(), placementId, (int) wait);
        }

        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                onFail(myRound, answered, platform, placementId, nextIndex, new AdError(AdError.TIMEOUT, "wait time out"));
            }
        };
        handler.postDelayed(timeout, wait);

        AdNetwork.request(context, platform, placementId, format(), new AdNetwork.Callback() {
            @Override
            public void onLoaded(Object loaded) {
                if (answered[0] || myRound != round) {
                    return;
                }
                answered[0] = true;
                handler.removeCallbacks(timeout);
                ad = loaded;
                loadFrom = platform;
                Log.e("load", "success " + platform);
                if (listener != null) {
                    listener.onLoadSuccess(platform.toString(), placementId);
                }
            }

            @Override
            public void onFailed(AdError error) {
                handler.removeCallbacks(timeout);
                onFail(myRound, answered, platform, placementId, nextIndex, error);
            }
        });
    }

    private void onFail(int myRound, boolean[] answered, AdsConst.AdsPlatform platform, String placementId, int nextIndex, AdError error) {
        // Either path sets the flag first, so a late onLoaded after a timeout, or a timeout after
        // a failure, is ignored.
        if (answered[0] || myRound != round) {
            return;
        }
        answered[0] = true;
        Log.e("load", platform + " " + error);
        if (listener != null) {
            listener.onOneLoadFial(platform.toString(), placementId, error);
        }
        // Chains to the following index, carrying this error as the one onLoadFail reports if no
        // later platform succeeds.
        loadNext(myRound, nextIndex, platform.toString(), placementId, error);
    }

    public boolean isReady() {
        return ad != null;
    }

    public AdsConst.AdsPlatform getLoadFrom() {
        return loadFrom;
    }

    public Object getAd() {
        return ad;
    }

    /**
     * Afterwards load returns at once; the round bump and cleared handler silence steps still
     * running, and a null listener gets no callbacks.
     */
    public void destroy() {
        destroyed = true;
        round++;
        handler.removeCallbacksAndMessages(null);
        ad = null;
        loadFrom = null;
        listener = null;
    }
}
