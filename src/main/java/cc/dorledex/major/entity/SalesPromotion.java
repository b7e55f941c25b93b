/*
 * Holds one sales promotion as a plain mutable bean: its id, title, a mode code, a flag for
 * whether its condition is met, and a linked Promotion object. Nothing here computes triggered, so
 * callers must set it.
 */
package cc.dorledex.major.entity;

/**
 * 促销活动
 */
public class SalesPromotion {

    private long salesPromotionId;

    private String title;

    // 1 立减，2 打折，3 满赠
    private int mode;

    // 是否满足条件
    private boolean triggered;

    /**
     * Defaults to null, so readers of getPromotion must handle a missing Promotion.
     */
    private Promotion promotion;

    public void setSalesPromotionId(long salesPromotionId) {
        this.salesPromotionId = salesPromotionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }
}
