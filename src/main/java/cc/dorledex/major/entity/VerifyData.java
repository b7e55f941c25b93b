/*
 * Mutable holder for the values checked after a payment: the signature, the signed data, the pay
 * account and paypalId. All four are plain strings with no checks, so readers must handle null or
 * empty values.
 */
package cc.dorledex.major.entity;

/**
 * 支付完成后验签的数据
 */
public class VerifyData {

    private String signature;

    private String signData;

    private String payAccount;

    private String paypalId;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getPayAccount() {
        return payAccount;
    }

    public void setPayAccount(String payAccount) {
        this.payAccount = payAccount;
    }

    public String getPaypalId() {
        return paypalId;
    }

    public void setPaypalId(String paypalId) {
        this.paypalId = paypalId;
    }
}
