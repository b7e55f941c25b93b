/*
 * Stand-in backend (see ApiServer): a signed-in user's shop orders as the order screens read them -
 * the list (a page, newest first), one order's detail, and cancelling an unpaid order. The orders
 * are those PayApis placed and keeps per user (status 1 unpaid, 2 paid, 3 cancelled); a cancelled
 * order gives its stock back to the shop and its cash coupon back to the buyer.
 * Each order goes out as the app's Order: its goods with the SKU bought (price, count) and only
 * the properties chosen: the SKU's own, and the input properties with the values entered.
 */
package stubserver;

import static stubserver.ApiServer.map;

import stubserver.ApiServer.Reply;
import stubserver.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class OrderApis {

    private static final String[] STATUS_INFO = {"", "Unpaid", "Paid", "Cancelled"};

    static void register(ApiServer s) {
        Store store = s.store;

        s.endpoints.put("v4/mall/order/list.do", c -> {
            User u = store.session(c);
            if (u == null) return ShopApis.signIn();
            List<Object> list = new ArrayList<>();
            List<PayApis.Order> all = PayApis.orders(u.id);
            for (int i = all.size() - 1; i >= 0; i--) list.add(shown(all.get(i), c.base));
            return ShopApis.page(c, list, "orders");
        });

        // one order: its fields under the names of the list's orders, the state as status/statusInfo
        s.endpoints.put("v4/mall/order/detail.do", c -> {
            User u = store.session(c);
            if (u == null) return ShopApis.signIn();
            PayApis.Order o = PayApis.order(u.id, c.num("orderId"));
            if (o == null) return Reply.fail(-1, "No such order");
            Map<String, Object> fields = shown(o, c.base);
            fields.put("status", o.status);
            fields.put("statusInfo", STATUS_INFO[o.status]);
            return Reply.ok(fields);
        });

        s.endpoints.put("v4/mall/order/cancel.do", c -> {
            User u = store.session(c);
            if (u == null) return ShopApis.signIn();
            PayApis.Order o = PayApis.order(u.id, c.num("orderId"));
            if (o == null || !o.orderCode.equals(c.str("orderCode"))) return Reply.fail(-1, "No such order");
            if (o.status != 1) return Reply.fail(-1, "This order can no longer be cancelled");
            o.status = 3;
            o.updateTime = System.currentTimeMillis();
            for (JsonObject g : o.goods) {
                if (!g.has("skues")) continue;
                JsonObject sku = ShopApis.shop.sku(g.get("goodsId").getAsLong(),
                        g.getAsJsonArray("skues").get(0).getAsJsonObject().get("id").getAsLong());
                if (sku != null && sku.has("inventory")) {
                    sku.addProperty("inventory", sku.get("inventory").getAsInt() + g.get("count").getAsInt());
                }
            }
            for (MiscApis.Coupon k : MiscApis.coupons) {
                if (o.couponId > 0 && k.id == o.couponId) k.used = false;
            }
            ApiServer.log("order " + o.orderCode + " cancelled");
            return Reply.ok("Order cancelled", null);
        });
    }

    /** an order as the app's Order reads it */
    private static Map<String, Object> shown(PayApis.Order o, String base) {
        List<Object> goods = new ArrayList<>();
        for (JsonObject bought : o.goods) goods.add(goods(bought, base));
        return map("orderId", o.orderId, "orderCode", o.orderCode, "orderStatus", o.status,
                "orderStatusInfo", STATUS_INFO[o.status], "salePrice", PayApis.money(o.salePrice),
                "preferential", PayApis.money(o.preferential), "brokage", PayApis.money(o.brokage),
                "discountPrice", PayApis.money(o.due().add(o.brokage)), "payPlatform", o.status == 2 ? o.payWay : o.payPlatform,
                "makeTime", o.makeTime, "updateTime", o.updateTime, "avaiablePoint", 0, "goods", goods);
    }

    /** a goods of an order: as the shop shows it, with the SKU's properties and the inputs' values */
    private static JsonObject goods(JsonObject bought, String base) {
        JsonObject g = ShopApis.shop.shown(bought, base);
        g.addProperty("discountPrice", bought.get("discountPrice").getAsString());
        List<String> chosen = g.has("skues") && g.getAsJsonArray("skues").size() > 0
                ? Arrays.asList(g.getAsJsonArray("skues").get(0).getAsJsonObject().get("propIds").getAsString().split(","))
                : new ArrayList<>();
        JsonArray inputs = g.has("inputs") ? g.remove("inputs").getAsJsonArray() : new JsonArray();
        JsonArray props = new JsonArray();
        for (JsonElement e : g.getAsJsonArray("properties")) {
            JsonObject p = e.getAsJsonObject();
            if ("INPUT".equals(p.get("propertyType").getAsString())) {
                for (JsonElement i : inputs) {
                    JsonObject in = i.getAsJsonObject();
                    if (in.has("propertyName") && in.get("propertyName").getAsString().equals(p.get("propertyName").getAsString())) {
                        p.add("propertyValue", in.get("propertyValue"));
                        props.add(p);
                    }
                }
            } else if (chosen.contains(p.get("id").getAsString())) {
                props.add(p);
            }
        }
        g.add("properties", props);
        return g;
    }
}
