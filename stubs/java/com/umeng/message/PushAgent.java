package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for umeng push (com.umeng.umsdk:push 6.0.1), which cannot run here: its bytecode
 * carries no stack map frames, so the JVM's verifier rejects PushAgent under Robolectric
 * (VerifyError); it also needs a device-id library (com.ut.device) that its POM does not bring
 * and Android-only native code, and 6.0.1 has no removeAlias. No push server is reachable on the
 * JVM: the alias of each type is kept here and every request reports success to its callback; a
 * tap on a push notification is delivered by clickNotification.
 */
public class PushAgent {

    private static PushAgent instance;

    private final Map<String, String> aliases = new HashMap<>();
    private final Context appContext;
    private UmengNotificationClickHandler clickHandler;

    private PushAgent(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    /** The user taps the notification of this push message. */
    public void clickNotification(UMessage msg) {
        if (clickHandler != null) {
            clickHandler.dealWithCustomAction(appContext, msg);
        }
    }

    public void addAlias(String alias, String aliasType, UTrack.ICallBack callback) {
        synchronized (aliases) {
            aliases.put(aliasType, alias);
        }
        callback.onMessage(true, "");
    }

    public void removeAlias(String alias, String aliasType, UTrack.ICallBack callback) {
        synchronized (aliases) {
            if (alias != null && alias.equals(aliases.get(aliasType))) {
                aliases.remove(aliasType);
            }
        }
        callback.onMessage(true, "");
    }
}
