/*
 * Stand-in backend (see ApiServer): orders and payment - place an order, quote it for a pay way,
 * verify a payment, the pay ways' fees, the Google Play public key, the promotions and cash
 * coupons that fit some goods. Seed data in pay.json beside data.json (currency, fees, promotions);
 * goods (with the VIP days of VIP goods) come from the shop (ShopApis), coupons from MiscApis.
 * Orders are kept per user: orders(userId), order(userId, orderId); each goods keeps the values
 * entered for its input properties ("inputs"), which OrderApis shows.
 *
 * The payment providers (Google Play, PayPal, PayPal credit, Stripe, WeChat) are stand-ins that
 * answer unpaid. A payment counts only when a test's own call under _stub/ made it:
 *   _stub/googlePurchase?productId=P&payload=U  a Google Play purchase of P, signed with this
 *       server's key (the one PayResource hands out): {"purchaseData", "signature"} for the billing
 *       stand-in. PayVerify takes each such purchase once, for an unpaid order of that goods code.
 *   _stub/paypalPayment?orderCode=C  a PayPal payment of order C: its payment id, for the PayPal
 *       stand-in. PayVerify takes it once, for that order.
 *   _stub/paypalCreditApprove?orderCode=C  the PayPal credit checkout of order C is approved; its
 *       return page (paypal/credit/return/C) then pays the order.
 *   _stub/stripeCharge?orderCode=C  a Stripe card charge for order C: its token, for the Stripe
 *       stand-in. PayVerify takes it once, for that order.
 * Order status: 1 unpaid, 2 paid, 3 cancelled.
 */
package stubserver;

import static stubserver.ApiServer.map;

import stubserver.ApiServer.Call;
import stubserver.ApiServer.Reply;
import stubserver.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PayApis {

    /** An order as placed. */
    public static class Order {
        public long orderId;
        public String orderCode;
        public long userId;
        public long rootCategoryId;
        public String remark = "";
        /** the goods bought: the shop's goods with count and the price paid for one (discountPrice) */
        public final List<JsonObject> goods = new ArrayList<>();
        public BigDecimal salePrice = BigDecimal.ZERO;
        public BigDecimal preferential = BigDecimal.ZERO;
        public long couponId;
        /** the pay ways, "A|B" */
        public String payPlatform = "";
        public String goodsCode = "";
        /** the way last quoted (PayOrder), then the way it was paid with */
        public String payWay = "";
        public BigDecimal brokage = BigDecimal.ZERO;
        public int status = 1;
        public long makeTime;
        public long updateTime;

        /** what is left to pay after the discount */
        public BigDecimal due() {
            return salePrice.subtract(preferential).max(BigDecimal.ZERO);
        }
    }

    private static final Map<Long, List<Order>> orders = new HashMap<>();
    private static JsonObject data = new JsonObject();
    private static KeyPair googleKey;
    private static long nextOrderId = 50001;
    /** Google purchase tokens made through _stub/, and those PayVerify has taken (token -> order id) */
    private static final Map<String, JsonObject> googlePurchases = new HashMap<>();
    private static final Map<String, Long> googleUsed = new HashMap<>();
    /** PayPal payment id -> order code, made through _stub/; taken ones */
    private static final Map<String, String> paypalPayments = new HashMap<>();
    private static final Set<String> paypalUsed = new HashSet<>();
    /** order codes whose PayPal credit checkout a test approved */
    private static final Set<String> creditApproved = new HashSet<>();
    /** Stripe charge token -> order code, made through _stub/; taken ones */
    private static final Map<String, String> stripeCharges = new HashMap<>();
    private static final Set<String> stripeUsed = new HashSet<>();

    /** a user's orders, oldest first (a live list: callers hold the Store's lock) */
    public static List<Order> orders(long userId) {
        return orders.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    public static Order order(long userId, long orderId) {
        for (Order o : orders(userId)) {
            if (o.orderId == orderId) return o;
        }
        return null;
    }

    static void register(ApiServer s) {
        Store store = s.store;
        try {
            data = JsonParser.parseString(Files.readString(Paths.get(System.getProperty("stub.data", "stubs/server/data.json"))
                    .resolveSibling("pay.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            // The key pair is new on every start, unlike Google Play, which keeps one public key
            // per app, so purchase data signed before a restart fails googleToken and PayVerify
            // refuses it.
            googleKey = kpg.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("pay.json or the Google key", e);
        }

        s.endpoints.put("v4/pay/resource.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            return Reply.ok(map("googlePublicKey", Base64.getEncoder().encodeToString(googleKey.getPublic().getEncoded())));
        });

        // the fee of each pay way asked for; no sign-in needed
        s.endpoints.put("v4/pay/currency.do", c -> {
            List<Object> metas = new ArrayList<>();
            if (c.params.has("payPlatform") && c.params.get("payPlatform").isJsonArray()) {
                for (JsonElement e : c.params.getAsJsonArray("payPlatform")) {
                    JsonObject fee = fee(e.getAsString());
                    if (fee != null) metas.add(map("payPlatform", e.getAsString().toUpperCase(),
                            "ratio", fee.get("ratio").getAsString(), "extra", fee.get("extra").getAsString()));
                }
            }
            return Reply.ok(map("payMetadata", metas));
        });

        s.endpoints.put("v4/mall/salespromotion/select.do", c -> {
            if (store.session(c) == null) return Reply.fail(-5, "Please sign in again");
            return Reply.ok(map("salesPromotions", promotions(c.params.get("goods"), "price")));
        });

        s.endpoints.put("v4/mall/coupons/cash/select.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            List<Map<String, Object>> list = new ArrayList<>();
            for (MiscApis.Coupon k : cashCoupons(u, total(c))) list.add(k.fields());
            return Reply.ok(map("coupons", list));
        });

        s.endpoints.put("v4/mall/order.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            if (!c.params.has("goods") || !c.params.get("goods").isJsonArray() || c.params.getAsJsonArray("goods").size() == 0) {
                return Reply.fail(-1, "No goods in this order");
            }
            Order o = new Order();
            Set<String> ways = null;
            List<JsonObject[]> stock = new ArrayList<>();
            for (JsonElement e : c.params.getAsJsonArray("goods")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject g = ShopApis.shop.goods.get(line.get("goodsId").getAsLong());
                int count = line.has("count") ? line.get("count").getAsInt() : 1;
                if (g == null || count < 1) return Reply.fail(-1, "These goods are no longer sold");
                JsonObject sku = sku(g, line.has("propertyIds") ? line.getAsJsonArray("propertyIds") : new JsonArray());
                if (sku != null && sku.has("inventory") && sku.get("inventory").getAsInt() < count) {
                    return Reply.fail(-1808, "Out of stock: " + str(g, "name"));
                }
                stock.add(new JsonObject[]{sku, line});
                JsonObject bought = g.deepCopy();
                String price = sku != null && sku.has("discountPrice") ? str(sku, "discountPrice") : str(g, "discountPrice");
                bought.addProperty("discountPrice", price);
                bought.addProperty("count", count);
                if (line.has("properties")) bought.add("inputs", line.get("properties"));
                if (sku != null) {
                    JsonArray one = new JsonArray();
                    one.add(sku.deepCopy());
                    bought.add("skues", one);
                }
                o.goods.add(bought);
                o.salePrice = o.salePrice.add(new BigDecimal(price).multiply(BigDecimal.valueOf(count)));
                Set<String> these = new HashSet<>(Arrays.asList(str(g, "payPlatform").toUpperCase().split("\\|")));
                if (ways == null) {
                    ways = these;
                    o.goodsCode = str(g, "goodsCode");
                } else {
                    ways.retainAll(these);
                }
            }
            List<String> payWays = new ArrayList<>();
            for (String w : str(o.goods.get(0), "payPlatform").toUpperCase().split("\\|")) {
                if (ways.contains(w) && !w.isEmpty()) payWays.add(w);
            }
            if (payWays.isEmpty()) return Reply.fail(-1, "These goods cannot be paid together");
            o.payPlatform = String.join("|", payWays);
            MiscApis.Coupon coupon = null;
            if (c.has("couponId") && c.num("couponId") > 0) {
                for (MiscApis.Coupon k : cashCoupons(u, o.salePrice)) {
                    if (k.id == c.num("couponId")) coupon = k;
                }
                if (coupon == null) return Reply.fail(-1, "This coupon cannot be used for this order");
                o.couponId = coupon.id;
                o.preferential = coupon.props.get("fee").getAsBigDecimal();
            } else if (c.params.has("salesPromotion") && c.params.get("salesPromotion").getAsBoolean()) {
                for (Map<String, Object> p : promotions(ApiServer.gson.toJsonTree(o.goods), "discountPrice")) {
                    if ((Boolean) p.get("triggered") && p.get("promotion") instanceof String) {
                        o.preferential = o.preferential.add(new BigDecimal((String) p.get("promotion")));
                    }
                }
            }
            o.preferential = o.preferential.min(o.salePrice);
            for (JsonObject[] k : stock) {
                if (k[0] != null && k[0].has("inventory")) {
                    k[0].addProperty("inventory", k[0].get("inventory").getAsInt() - k[1].get("count").getAsInt());
                }
            }
            if (coupon != null) coupon.used = true;
            o.orderId = nextOrderId++;
            o.orderCode = "M" + o.orderId + String.format("%04d", (int) (Math.random() * 10000));
            o.userId = u.id;
            o.rootCategoryId = c.num("rootCategoryId");
            o.remark = c.str("remark");
            o.makeTime = o.updateTime = System.currentTimeMillis();
            orders(u.id).add(o);
            return Reply.ok("Order placed", map("orderId", o.orderId, "orderCode", o.orderCode,
                    "salePrice", money(o.salePrice), "preferential", money(o.preferential),
                    "payPlatform", o.payPlatform, "goodsCode", o.goodsCode));
        });

        // the quote of an order for one pay way, with what that way needs to start
        s.endpoints.put("v4/pay/payOrder.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            Order o = order(u.id, c.num("orderId"));
            if (o == null || !o.orderCode.equals(c.str("orderCode"))) return Reply.fail(-1, "No such order");
            if (o.status != 1) return Reply.fail(-1, "This order can no longer be paid");
            String way = c.str("payPlatform").toUpperCase();
            JsonObject fee = fee(way);
            if (fee == null || !Arrays.asList(o.payPlatform.split("\\|")).contains(way)) {
                return Reply.fail(-1, "This pay way is not available for this order");
            }
            o.payWay = way;
            String extra = str(fee, "extra");
            o.brokage = o.due().multiply(fee.get("ratio").getAsBigDecimal()).add(new BigDecimal(extra.isEmpty() ? "0" : extra))
                    .setScale(2, RoundingMode.HALF_UP);
            String currency = data.get("currency").getAsString();
            Map<String, Object> fields = map("orderId", o.orderId, "salePrice", money(o.due().add(o.brokage)),
                    "currencyName", currency, "brokage", money(o.brokage));
            if (way.equals("PAYPAL")) {
                fields.put("payData", currency);
            } else if (way.equals("PAYPAL_CREDIT")) {
                String page = c.base + "paypal/credit/";
                fields.put("payData", map("approvalUrl", page + "approve/" + o.orderCode,
                        "returnUrl", page + "return/" + o.orderCode, "cancelUrl", page + "cancel/" + o.orderCode));
            } else if (way.equals("WEIXIN")) {
                fields.put("payData", map("appId", data.get("wechatAppId").getAsString(), "partnerId", data.get("wechatPartnerId").getAsString(),
                        "prepayId", "wx" + store.newToken(), "packageValue", "Sign=WXPay", "nonceStr", store.newToken(),
                        "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", store.newToken()));
            }
            return Reply.ok(fields);
        });

        // a payment made in the app (Google Play, PayPal) checked before the order counts as paid
        s.endpoints.put("v4/pay/payVerify.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            Order o = order(u.id, c.num("orderId"));
            if (o == null || !o.orderCode.equals(c.str("orderCode"))) return Reply.fail(-1, "No such order");
            String way = c.str("payPlatform").toUpperCase();
            if (way.equals("GOOGLE")) {
                String token = googleToken(c.str("verification"), c.str("sign"));
                JsonObject purchase = token == null ? null : googlePurchases.get(token);
                Long usedBy = token == null ? null : googleUsed.get(token);
                if (usedBy != null && usedBy == o.orderId) return Reply.ok("Payment verified", null);
                if (purchase == null || usedBy != null || !str(purchase, "productId").equals(o.goodsCode)) {
                    return Reply.fail(-1, "Payment not confirmed by Google Play");
                }
                if (o.status != 1) return Reply.fail(-1, "This order can no longer be paid");
                googleUsed.put(token, o.orderId);
            } else if (way.equals("PAYPAL")) {
                String id = c.str("paypalId");
                if (!o.orderCode.equals(paypalPayments.get(id))) return Reply.fail(-1, "Payment not confirmed by PayPal");
                if (paypalUsed.contains(id)) return Reply.ok("Payment verified", null);
                if (o.status != 1) return Reply.fail(-1, "This order can no longer be paid");
                paypalUsed.add(id);
            } else if (way.equals("STRIPE")) {
                String token = c.str("verification");
                if (!o.orderCode.equals(stripeCharges.get(token))) return Reply.fail(-1, "Payment not confirmed by Stripe");
                if (stripeUsed.contains(token)) return Reply.ok("Payment verified", null);
                if (o.status != 1) return Reply.fail(-1, "This order can no longer be paid");
                stripeUsed.add(token);
            } else {
                return Reply.fail(-1, "Payment not confirmed");
            }
            paid(store, u, o, way);
            return Reply.ok("Payment verified", null);
        });

        // the PayPal credit checkout pages the app's web view opens
        s.pages.put("paypal/credit/", rest -> {
            synchronized (store) {
                String[] p = rest.split("/", 2);
                Order o = p.length < 2 ? null : byCode(p[1]);
                if (o == null) return null;
                if (p[0].equals("approve")) {
                    return "<html><body><h3>PayPal credit</h3><p>" + o.orderCode + ": " + data.get("currency").getAsString() + " "
                            + money(o.due().add(o.brokage)) + "</p><a href=\"../return/" + o.orderCode + "\">Pay</a> <a href=\"../cancel/"
                            + o.orderCode + "\">Cancel</a></body></html>";
                }
                if (p[0].equals("cancel")) return "<html><body>Payment cancelled</body></html>";
                if (!p[0].equals("return")) return null;
                String result;
                if (!creditApproved.remove(o.orderCode)) {
                    result = "{\"status\":-1,\"msg\":\"Payment not approved\"}";
                } else if (o.status != 1) {
                    result = "{\"status\":-1,\"msg\":\"This order can no longer be paid\"}";
                } else {
                    paid(store, store.users.get(o.userId), o, "PAYPAL_CREDIT");
                    result = "{\"status\":1,\"msg\":\"Paid\"}";
                }
                return "<html><body><pre>" + result + "</pre></body></html>";
            }
        });

        s.controls.put("googlePurchase", q -> {
            JsonObject purchase = new JsonObject();
            String token = store.newToken();
            purchase.addProperty("orderId", "GPA." + token.substring(0, 16));
            purchase.addProperty("packageName", "cc.dorledex.major");
            purchase.addProperty("productId", q.getOrDefault("productId", ""));
            purchase.addProperty("purchaseTime", System.currentTimeMillis());
            purchase.addProperty("purchaseState", 0);
            purchase.addProperty("developerPayload", q.getOrDefault("payload", ""));
            purchase.addProperty("purchaseToken", token);
            String json = purchase.toString();
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(googleKey.getPrivate());
            sig.update(json.getBytes(StandardCharsets.UTF_8));
            googlePurchases.put(token, purchase);
            return ApiServer.gson.toJson(map("purchaseData", json, "signature", Base64.getEncoder().encodeToString(sig.sign())));
        });
        s.controls.put("paypalPayment", q -> {
            String id = "PAYID-" + store.newToken().substring(0, 20).toUpperCase();
            paypalPayments.put(id, q.getOrDefault("orderCode", ""));
            return id;
        });
        s.controls.put("stripeCharge", q -> {
            String token = "tok_" + store.newToken().substring(0, 24);
            stripeCharges.put(token, q.getOrDefault("orderCode", ""));
            return token;
        });
        s.controls.put("paypalCreditApprove", q -> {
            creditApproved.add(q.getOrDefault("orderCode", ""));
            return "ok";
        });
    }

    /** marks the order paid with that way; VIP goods add their days to the buyer's VIP time */
    private static void paid(Store store, User u, Order o, String way) {
        o.status = 2;
        o.payWay = way;
        o.updateTime = System.currentTimeMillis();
        String vip = "";
        for (JsonObject g : o.goods) {
            if (u != null && g.has("vipDays")) {
                long add = g.get("vipDays").getAsLong() * g.get("count").getAsLong() * Store.DAY;
                u.vipEndTime = Math.max(u.vipEndTime, System.currentTimeMillis()) + add;
                vip = ", VIP until " + u.vipEndTime;
            }
        }
        ApiServer.log("order " + o.orderCode + " paid with " + way + vip);
    }

    /** the purchase token of Google purchase data whose signature is this server's, else null */
    private static String googleToken(String purchaseData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(googleKey.getPublic());
            sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            if (!sig.verify(Base64.getDecoder().decode(signature))) return null;
            return str(JsonParser.parseString(purchaseData).getAsJsonObject(), "purchaseToken");
        } catch (Exception e) {
            return null;
        }
    }

    private static Order byCode(String code) {
        for (List<Order> list : orders.values()) {
            for (Order o : list) {
                if (o.orderCode.equals(code)) return o;
            }
        }
        return null;
    }

    /** the SKU of goods whose properties are all among the ids chosen, else the first SKU, or null */
    private static JsonObject sku(JsonObject g, JsonArray chosen) {
        if (!g.has("skues") || g.getAsJsonArray("skues").size() == 0) return null;
        Set<String> ids = new HashSet<>();
        for (JsonElement e : chosen) ids.add(e.getAsString());
        for (JsonElement e : g.getAsJsonArray("skues")) {
            JsonObject sku = e.getAsJsonObject();
            if (ids.containsAll(Arrays.asList(str(sku, "propIds").split(",")))) return sku;
        }
        return g.getAsJsonArray("skues").get(0).getAsJsonObject();
    }

    /** a pay way's fee entry {ratio, extra}, or null for a way this server does not know */
    private static JsonObject fee(String way) {
        JsonObject fees = data.getAsJsonObject("fees");
        return fees.has(way.toUpperCase()) ? fees.getAsJsonObject(way.toUpperCase()) : null;
    }

    /** the sum of price x count over the call's ticked goods */
    private static BigDecimal total(Call c) {
        BigDecimal sum = BigDecimal.ZERO;
        if (c.params.has("goods") && c.params.get("goods").isJsonArray()) {
            for (JsonElement e : c.params.getAsJsonArray("goods")) {
                JsonObject g = e.getAsJsonObject();
                if (g.has("selected") && !g.get("selected").getAsBoolean()) continue;
                try {
                    sum = sum.add(new BigDecimal(str(g, "price")).multiply(BigDecimal.valueOf(g.has("count") ? g.get("count").getAsInt() : 1)));
                } catch (NumberFormatException ignored) {
                    // a line without a price adds nothing
                }
            }
        }
        return sum;
    }

    /**
     * The promotions of pay.json for these goods lines (their price under priceKey): triggered when
     * the goods they cover (goodsIds, else all) reach their threshold. Mode 1 cuts a sum, mode 2
     * takes a share off; the promotion is then the sum saved (a string, as the app reads it).
     */
    private static List<Map<String, Object>> promotions(JsonElement goods, String priceKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("salesPromotions")) {
            JsonObject p = e.getAsJsonObject();
            BigDecimal covered = BigDecimal.ZERO;
            if (goods != null && goods.isJsonArray()) {
                for (JsonElement ge : goods.getAsJsonArray()) {
                    JsonObject g = ge.getAsJsonObject();
                    boolean in = !p.has("goodsIds") || p.getAsJsonArray("goodsIds").contains(g.get("goodsId"));
                    if (in && (!g.has("selected") || g.get("selected").getAsBoolean())) {
                        try {
                            covered = covered.add(new BigDecimal(str(g, priceKey)).multiply(BigDecimal.valueOf(g.has("count") ? g.get("count").getAsInt() : 1)));
                        } catch (NumberFormatException ignored) {
                            // a line without a price adds nothing
                        }
                    }
                }
            }
            boolean triggered = covered.signum() > 0 && covered.compareTo(p.get("reach").getAsBigDecimal()) >= 0;
            BigDecimal saved = p.get("mode").getAsInt() == 1 ? p.get("cut").getAsBigDecimal()
                    : covered.multiply(p.get("off").getAsBigDecimal()).setScale(2, RoundingMode.HALF_UP);
            list.add(map("salesPromotionId", p.get("salesPromotionId").getAsLong(), "title", str(p, "title"),
                    "mode", p.get("mode").getAsInt(), "triggered", triggered, "promotion", money(triggered ? saved : BigDecimal.ZERO)));
        }
        return list;
    }

    /** the account's unused cash coupons (MiscApis) that an amount reaches */
    private static List<MiscApis.Coupon> cashCoupons(User u, BigDecimal amount) {
        List<MiscApis.Coupon> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (MiscApis.Coupon k : MiscApis.coupons) {
            if (k.ownerId == u.id && k.isUnused(now) && k.vipMinutes == 0 && k.props.get("fee").getAsDouble() > 0
                    && amount.compareTo(new BigDecimal(str(k.props, "reachedPrice"))) >= 0) list.add(k);
        }
        return list;
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
