package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for umeng push's notification click handler (see PushAgent for why the library is
 * replaced): the app overrides dealWithCustomAction to handle a tapped push message.
 */
public class UmengNotificationClickHandler {

    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
