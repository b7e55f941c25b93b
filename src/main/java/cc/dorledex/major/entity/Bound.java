/*
 * Read-only pair of a login-type code and an account string for one bound login method.
 */
package cc.dorledex.major.entity;

/**
 * 账号绑定的登录方式
 */
public class Bound {

    // 2 QQ，4 邮箱，5 微信，6 Google，7 Facebook
    private int loginType;

    private String account;

    public int getLoginType() {
        return loginType;
    }

    public String getAccount() {
        return account;
    }
}
