package com.umeng.socialize.bean;

/**
 * Stand-in for the umeng share SDK's platform names (the share SDK is not served by any
 * registry): the platforms the app names.
 */
public enum SHARE_MEDIA {
    /**
     * The SDK's enum names many more platforms than these five.
     */
    QQ, WEIXIN, SINA, FACEBOOK, GOOGLEPLUS
}
