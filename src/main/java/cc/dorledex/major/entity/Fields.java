/*
 * Flat container for the fields object of server replies. One class carries user and login data,
 * VPN authorization and traffic, check-in counts, client configuration, enabled modules, update
 * info, lines and groups, ads, messages, the shop catalog and cart, and order and payment data.
 * Any field a reply does not fill keeps its Java default: null for objects and lists, 0 for
 * numbers, false for flags. Callers must check for these defaults rather than assume a value is
 * present. OrderFields(Fields) reads its order subset from here.
 */
package cc.dorledex.major.entity;

import java.util.List;

/**
 * 服务器返回数据中的fields，各接口只用到其中的一部分
 */
public class Fields {

    // 用户
    private long userId;
    private String token;
    private int loginType;
    private String openId;
    private boolean vip;
    private long vipEndTime;
    /**
     * Each Bound carries its own login-type code and account, separate from the single top-level
     * loginType above.
     */
    private List<Bound> bound;

    // VPN授权
    private String authKey;
    /**
     * The traffic limit and the current use are both longs. Nothing here compares them or fixes
     * their unit.
     */
    private long flowLimit;
    private long flowCurrent;

    // 签到
    private int awardCheckins;
    /**
     * These are two separate check-in counters, and both stay 0 when a reply omits them.
     */
    private int continuousCheckins;

    // 客户端配置
    private String customServiceQQ;
    private String customServiceQQGroup;
    private String customServiceQQGroupKey;
    /**
     * payPlatforms is a single string here. The singular payPlatform in the order group below is
     * an independent field.
     */
    private String payPlatforms;
    private String domain;
    private String googlePublicKey;

    // 模块控制：开启的模块
    private List<String> open;

    // 版本更新
    private String url;
    /**
     * clientVersion is text, so any version comparison needs parsing by the caller.
     */
    private String clientVersion;

    // 线路及分组
    private List<VpnLine> lines;
    /**
     * lines and groups are separate lists, and nothing in this class links a line to its group.
     */
    private List<GroupLine> groups;

    // 广告位
    private List<AppFlat> appInfo;

    // 消息
    private List<MessageDetail> list;

    // 商城
    private long rootCategoryId;
    /**
     * Shop data: category, goods and cart lists with page counters and an int amount. Each list is
     * null when a reply lacks it.
     */
    private List<Category> categorys;
    private List<Goods> goods;
    private Page page;
    private List<Cart> cart;
    private int amount;

    // 订单
    private List<Order> orders;
    /**
     * OrderFields(Fields) copies orderId, orderCode, salePrice, preferential, payPlatform and
     * goodsCode from this group. The remaining order fields are read only through their getters.
     */
    private long orderId;
    private String orderCode;
    private String salePrice;
    private String preferential;
    private String payPlatform;
    private String discountPrice;
    private String goodsCode;
    private int status;
    private String statusInfo;
    private long updateTime;
    private int avaiablePoint;
    private long makeTime;

    // 优惠
    private List<SalesPromotion> salesPromotions;
    /**
     * salesPromotions and coupons are independent lists, and either may be null.
     */
    private List<Coupon> coupons;

    // 支付
    private String currencyName;
    private String brokage;
    /**
     * PayData carries either a plain string in strA or a set of platform parameters. payMetadata
     * lists fee data per platform.
     */
    private PayData payData;
    private List<PayMeta> payMetadata;

    public long getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isVip() {
        return vip;
    }

    public long getVipEndTime() {
        return vipEndTime;
    }

    public List<Bound> getBound() {
        return bound;
    }

    public String getAuthKey() {
        return authKey;
    }

    public long getFlowLimit() {
        return flowLimit;
    }

    public long getFlowCurrent() {
        return flowCurrent;
    }

    public int getAwardCheckins() {
        return awardCheckins;
    }

    public int getContinuousCheckins() {
        return continuousCheckins;
    }

    public String getCustomServiceQQ() {
        return customServiceQQ;
    }

    public String getCustomServiceQQGroup() {
        return customServiceQQGroup;
    }

    public String getCustomServiceQQGroupKey() {
        return customServiceQQGroupKey;
    }

    public String getPayPlatforms() {
        return payPlatforms;
    }

    public String getDomain() {
        return domain;
    }

    public String getGooglePublicKey() {
        return googlePublicKey;
    }

    public List<String> getOpen() {
        return open;
    }

    public String getUrl() {
        return url;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public List<VpnLine> getLines() {
        return lines;
    }

    public List<GroupLine> getGroups() {
        return groups;
    }

    public List<AppFlat> getAppInfo() {
        return appInfo;
    }

    public List<MessageDetail> getList() {
        return list;
    }

    public long getRootCategoryId() {
        return rootCategoryId;
    }

    public List<Category> getCategorys() {
        return categorys;
    }

    public List<Goods> getGoods() {
        return goods;
    }

    public Page getPage() {
        return page;
    }

    public List<Cart> getCart() {
        return cart;
    }

    public int getAmount() {
        return amount;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getSalePrice() {
        return salePrice;
    }

    public String getPreferential() {
        return preferential;
    }

    public String getPayPlatform() {
        return payPlatform;
    }

    public String getDiscountPrice() {
        return discountPrice;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getAvaiablePoint() {
        return avaiablePoint;
    }

    public long getMakeTime() {
        return makeTime;
    }

    public List<SalesPromotion> getSalesPromotions() {
        return salesPromotions;
    }

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getBrokage() {
        return brokage;
    }

    public PayData getPayData() {
        return payData;
    }

    public List<PayMeta> getPayMetadata() {
        return payMetadata;
    }
}
