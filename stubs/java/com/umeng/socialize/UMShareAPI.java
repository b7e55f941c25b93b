package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the umeng share SDK's sign-in entry (the share SDK is not served by any registry,
 * and no platform app can sign in on the JVM): a sign-in provider that answers getPlatformInfo,
 * on the main Looper, with the account configured for the platform, and cancels when none is.
 * A test configures an account with setAccount (one provider per application, so each
 * Robolectric test starts with none); a run with the system property "umshare.account.PLATFORM" =
 * "id/name" (e.g. -Dumshare.account.FACEBOOK=1001/Ann). deleteOauth always completes.
 */
public class UMShareAPI {

    public static final int ACTION_DELETE = 1;
    public static final int ACTION_GET_INFO = 2;

    private static UMShareAPI instance;

    private final Context appContext;
    private final Map<SHARE_MEDIA, String[]> accounts = new EnumMap<>(SHARE_MEDIA.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UMShareAPI(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized UMShareAPI get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new UMShareAPI(app);
        }
        return instance;
    }

    /** The account the platform signs in with; a null id removes it, so sign-in cancels. */
    public synchronized void setAccount(SHARE_MEDIA platform, String id, String name) {
        if (id == null) {
            accounts.remove(platform);
        } else {
            accounts.put(platform, new String[]{id, name});
        }
    }

    private synchronized String[] accountOf(SHARE_MEDIA platform) {
        String[] account = accounts.get(platform);
        if (account == null) {
            String value = System.getProperty("umshare.account." + platform.name());
            if (value != null && !value.isEmpty()) {
                int slash = value.indexOf('/');
                account = slash < 0 ? new String[]{value, ""}
                        : new String[]{value.substring(0, slash), value.substring(slash + 1)};
            }
        }
        return account;
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        final String[] account = accountOf(platform);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    listener.onCancel(platform, ACTION_GET_INFO);
                    return;
                }
                // Only uid, openid and name are filled, while the SDK's data also carries keys
                // such as iconurl, gender and accessToken.
                Map<String, String> data = new HashMap<>();
                data.put("uid", account[0]);
                data.put("openid", account[0]);
                data.put("name", account[1]);
                listener.onComplete(platform, ACTION_GET_INFO, data);
            }
        });
    }

    /**
     * The configured account stays in place, so the next getPlatformInfo signs in again at once,
     * whereas the SDK's deleteOauth drops the stored authorization and the next sign-in asks
     * again.
     */
    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
            }
        });
    }

    /** Nothing to hand on: this provider answers without opening a platform's screen. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
