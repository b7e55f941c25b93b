/*
 * Mutable result holder with an int state, a string payload and a long payload. All three start at
 * 0 or null until the setters run, so callers cannot tell an unset longA from a real zero.
 */
package cc.dorledex.major.entity;

/**
 * 请求结果的简单封装：state为状态(HTTP状态码等)，strA、longA为携带的数据
 */
public class RepMsg {

    private int state;

    private String strA;

    private long longA;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStrA() {
        return strA;
    }

    public void setStrA(String strA) {
        this.strA = strA;
    }

    public long getLongA() {
        return longA;
    }

    public void setLongA(long longA) {
        this.longA = longA;
    }
}
