/*
 * Gson deserializer that builds PayData from JSON. deserialize only delegates to parsePayData. A
 * primitive such as a string or number is stored whole through setStrA. An object supplies ten
 * named string fields, and any missing or null field becomes "". JSON null, a null element or an
 * array gives null.
 */
package cc.dorledex.major.ui.deserializer;

import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.entity.PayData;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * This raw JsonDeserializer returns Object, so Gson casts the result to the type it was registered
 * for.
 */
public class PayDataDeserializer implements JsonDeserializer {

    private final String tag = PayDataDeserializer.class.getSimpleName();

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {


        return parsePayData(json, typeOfT, context);


    }


    public PayData parsePayData(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {


        PayData payData = new PayData();

        if (json != null && !json.isJsonNull()) {

            if (json.isJsonPrimitive()) {

                Logger.logError(tag, "primitive");

                // getAsString turns a number into its text, so 12 is stored as "12".
                payData.setStrA(json.getAsString());

            } else if (json.isJsonObject()) {

                JsonObject jsonObject = json.getAsJsonObject();

                // Keys are matched by exact case. A key holding an object makes getAsString throw
                // instead of giving "".
                payData.setAppId(getStringOrEmpty(jsonObject.get("appId")));
                payData.setPrepayId(getStringOrEmpty(jsonObject.get("prepayId")));
                payData.setPartnerId(getStringOrEmpty(jsonObject.get("partnerId")));
                payData.setPackageValue(getStringOrEmpty(jsonObject.get("packageValue")));
                payData.setNonceStr(getStringOrEmpty(jsonObject.get("nonceStr")));
                // The timestamp is kept as text even when sent as a number, so 123 becomes "123".
                payData.setTimestamp(getStringOrEmpty(jsonObject.get("timestamp")));
                payData.setSign(getStringOrEmpty(jsonObject.get("sign")));
                payData.setApprovalUrl(getStringOrEmpty(jsonObject.get("approvalUrl")));
                payData.setReturnUrl(getStringOrEmpty(jsonObject.get("returnUrl")));
                payData.setCancelUrl(getStringOrEmpty(jsonObject.get("cancelUrl")));

            } else {

                // Arrays reach this branch, and the caller receives null rather than an empty
                // PayData.
                payData = null;

            }

        } else {

            payData = null;

        }


        return payData;


    }

    private String getStringOrEmpty(JsonElement element) {

        // A missing key (get returns null) and an explicit JSON null both map to "".
        return element == null || element.isJsonNull() ? "" : element.getAsString();

    }


}
