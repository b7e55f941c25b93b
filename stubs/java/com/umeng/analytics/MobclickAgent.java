package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for umeng analytics (com.umeng.umsdk:common 9.8.9), which cannot run here: its
 * bytecode carries no stack map frames (it is built for Android's dex only), so the JVM's
 * verifier rejects MobclickAgent under Robolectric (VerifyError), and its reports go to umeng's
 * servers. Nothing is counted or sent.
 */
public class MobclickAgent {

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onProfileSignIn(String userId) {
    }

    public static void onProfileSignOff() {
    }
}
