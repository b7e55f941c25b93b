package com.umeng.socialize.media;

import android.app.Activity;

/**
 * Stand-in for the umeng share SDK's Weibo callback screen (the share SDK is not served by any
 * registry). No Weibo app answers on the JVM, so the screen has nothing to receive.
 */
public class WBShareCallBackActivity extends Activity {
}
