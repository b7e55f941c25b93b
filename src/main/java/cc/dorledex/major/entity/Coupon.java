/*
 * Read-only coupon data: id, title, source, expiry time, a giftable code and a nested Props object
 * holding the discount rules.
 */
package cc.dorledex.major.entity;

/**
 * 优惠券
 */
public class Coupon {

    private long id;

    private String title;

    // 来源
    private String sourceName;

    // 过期时间
    private long expireTime;

    // 0 不可转赠，1、2 可转赠
    private int giftable;

    // 优惠券的使用规则
    private Props props;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSourceName() {
        return sourceName;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public int getGiftable() {
        return giftable;
    }

    public Props getProps() {
        return props;
    }

    /**
     * 优惠券的使用规则
     */
    public static class Props {

        // 优惠金额
        private double fee;

        // 满多少可用
        private String reachedPrice;

        // 说明
        private String desc;

        /**
         * The fee is a double while getReachedPrice returns text, so a caller comparing the two
         * must parse the threshold first. Every Props field is null or 0 until the object is
         * filled.
         */
        public double getFee() {
            return fee;
        }

        public String getReachedPrice() {
            return reachedPrice;
        }

        public String getDesc() {
            return desc;
        }
    }
}
