/*
 * Turns a promotion that the server sends either as a primitive or as an object into a Promotion.
 * A primitive such as 5 becomes a Promotion whose discount price is "5". An object is mapped by a
 * separate plain Gson, which does not pass through this adapter again. JSON null and arrays give
 * null.
 */
package cc.dorledex.major.ui.shop;

import cc.dorledex.major.entity.Promotion;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * 促销活动内容的解析：立减、打折的促销只给出减免金额（一个值），满赠的促销给出对象（含赠品列表）
 */
public class PromotionAdapter implements JsonDeserializer<Promotion> {

    private final Gson gson = new Gson();

    @Override
    public Promotion deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonPrimitive()) {
            Promotion promotion = new Promotion();
            promotion.setDiscountPrice(json.getAsString());
            return promotion;
        }
        if (json.isJsonObject()) {
            return gson.fromJson(json, Promotion.class);
        }
        return null;
    }
}
