package com.umeng.message;

/**
 * Stand-in for umeng push's alias tracking (see PushAgent for why the library is replaced): the
 * callback of an alias request.
 */
public class UTrack {

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
