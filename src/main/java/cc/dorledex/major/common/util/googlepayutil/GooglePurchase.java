/*
 * Holds one purchase's raw signed JSON, its signature and its item type; the constructor also
 * extracts the purchase token that consume needs.
 */
package cc.dorledex.major.common.util.googlepayutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play 的一次购买：签名数据（原始购买 JSON）及其签名，交给服务器校验
 */
public class GooglePurchase {

    // inapp 或 subs
    private String itemType;
    private String signData;
    private String signature;
    // 消耗商品时使用
    private String token;

    GooglePurchase(String itemType, String signData, String signature) throws JSONException {
        this.itemType = itemType;
        this.signData = signData;
        this.signature = signature;
        // Throws JSONException when signData is not a JSON object, which GooglePayHelper reports
        // as a bad response; a missing purchaseToken gives an empty string.
        this.token = new JSONObject(signData).optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSignData() {
        return signData;
    }

    public String getSignature() {
        return signature;
    }

    String getToken() {
        return token;
    }
}
