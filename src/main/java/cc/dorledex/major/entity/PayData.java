/*
 * Mutable, serializable payment payload. It holds either a single string in strA, or a set of
 * named parameters (app, partner and prepay ids, package value, nonce, timestamp, signature)
 * together with approval, return and cancel addresses. Each field is an independent getter and
 * setter pair with no checks, so which fields are filled depends entirely on the reply.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;

/**
 * 支付接口返回的payData：字符串放在strA，对象为各支付平台的参数
 */
public class PayData implements Serializable {

    /**
     * Holds the payload when it arrives as one string. In that case the parameter fields below
     * stay null unless set separately.
     */
    private String strA;

    private String appId;

    private String partnerId;

    private String prepayId;

    private String packageValue;

    private String nonceStr;

    /**
     * The timestamp is kept as a string, so no numeric conversion happens in this class.
     */
    private String timestamp;

    private String sign;

    /**
     * The approval, return and cancel addresses are separate from the parameter set above and can
     * be filled independently of it.
     */
    private String approvalUrl;

    private String returnUrl;

    private String cancelUrl;

    public String getStrA() {
        return strA;
    }

    public void setStrA(String strA) {
        this.strA = strA;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getApprovalUrl() {
        return approvalUrl;
    }

    public void setApprovalUrl(String approvalUrl) {
        this.approvalUrl = approvalUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    public void setCancelUrl(String cancelUrl) {
        this.cancelUrl = cancelUrl;
    }
}
