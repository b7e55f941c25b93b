/*
 * Ads iterates values(), so google is always requested before facebook.
 */
package in.ads;

public class AdsConst {

    /**
     * 广告平台，按声明的顺序依次请求
     */
    public enum AdsPlatform {
        google, facebook
    }
}
