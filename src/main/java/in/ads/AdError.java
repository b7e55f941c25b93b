/*
 * Immutable pair of an int code and a message; toString joins them with a colon, so the timeout
 * that Ads builds prints as 2001:wait time out.
 */
package in.ads;

public class AdError {
    // 广告平台没有可展示的广告
    public static final int NO_FILL = 1001;
    // 等待超时
    public static final int TIMEOUT = 2001;

    private int code;
    private String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ":" + message;
    }
}
