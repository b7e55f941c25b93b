/*
 * Stand-in backend (see ApiServer): the shop - root categories, categories, goods (lists, detail,
 * tag goods) and, per signed-in user, the cart and the favourites. The catalogue (categories,
 * tags, goods with their properties, SKUs, stock and prices) is read from shop.json beside the
 * data file; a goods entry with "series": N stands for N goods numbered from its goodsId.
 * Relative image and page addresses are answered as addresses on this server. The cart is
 * grouped by the sales promotions of pay.json (PayApis' data) that cover its goods.
 * Status codes as the app reads them: 1 success, -1 refused (msg shown), -5 token no longer valid.
 * Pages: {current, pageSize, total}, total being the number of pages.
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

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShopApis {

    /** One line of a cart: a SKU of a goods, its count and whether it is ticked for the order. */
    public static class Line {
        public long goodsId;
        public long skuId;
        public int count;
        public boolean selected = true;
    }

    /** the shop of the running server, for the other endpoint groups (orders, VIP) */
    public static ShopApis shop;

    public final List<JsonObject> categories = new ArrayList<>();
    public final Map<Long, JsonObject> goods = new LinkedHashMap<>();
    private final Map<Long, JsonObject> tags = new HashMap<>();
    /** the sales promotions (pay.json): {salesPromotionId, title, mode, reach, cut | off, goodsIds} */
    private final List<JsonObject> promotions = new ArrayList<>();
    /** by user id; lines keyed "goodsId:skuId" in the order they were added */
    public final Map<Long, Map<String, Line>> carts = new HashMap<>();
    public final Map<Long, Set<Long>> favorites = new HashMap<>();

    ShopApis(JsonObject data) {
        for (JsonElement e : data.getAsJsonArray("categories")) categories.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("tags")) tags.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("goods")) {
            JsonObject g = e.getAsJsonObject();
            int n = g.has("series") ? g.remove("series").getAsInt() : 1;
            for (int i = 0; i < n; i++) {
                JsonObject one = g.deepCopy();
                long id = g.get("goodsId").getAsLong() + i;
                one.addProperty("goodsId", id);
                one.addProperty("name", String.format(g.get("name").getAsString(), i + 1));
                goods.put(id, one);
            }
        }
    }

    static void register(ApiServer s) {
        Path file = Paths.get(System.getProperty("stub.data", "stubs/server/data.json")).resolveSibling("shop.json");
        try {
            shop = new ShopApis(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        Path pay = file.resolveSibling("pay.json");
        if (Files.exists(pay)) {
            try {
                JsonObject p = JsonParser.parseString(Files.readString(pay, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : p.has("salesPromotions") ? p.getAsJsonArray("salesPromotions") : new JsonArray()) {
                    shop.promotions.add(e.getAsJsonObject());
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + pay, e);
            }
        }
        Store store = s.store;

        // a root category by name: "SpeedinGoods" (the shop), "MetroVIP" (VIP goods)
        s.endpoints.put("v4/goods/rootCategory.do", c -> {
            for (JsonObject cat : shop.categories) {
                if (!cat.has("parentId") && cat.get("name").getAsString().equals(c.str("rootCategoryName"))) {
                    return Reply.ok(map("rootCategoryId", cat.get("categoryId").getAsLong()));
                }
            }
            return Reply.fail(-1, "No such category");
        });

        // the sub-categories of a category, a page of them
        s.endpoints.put("v4/mall/goodsCategory/list.do", c -> {
            long parent = c.num("parentCategoryId");
            if (shop.category(parent) == null) {
                return Reply.fail(-1, "No such category");
            }
            List<Object> children = new ArrayList<>();
            for (JsonObject cat : shop.categories) {
                if (cat.has("parentId") && cat.get("parentId").getAsLong() == parent) {
                    JsonObject shown = cat.deepCopy();
                    shown.remove("parentId");
                    absolute(shown, c.base, "imageUrl");
                    children.add(shown);
                }
            }
            return page(c, children, "categorys");
        });

        // the goods of a category, a page of them
        s.endpoints.put("v4/mall/goods/list.do", c -> {
            long category = c.num("categoryId");
            if (shop.category(category) == null) {
                return Reply.fail(-1, "No such category");
            }
            List<Object> list = new ArrayList<>();
            for (JsonObject g : shop.goods.values()) {
                if (g.get("categoryId").getAsLong() == category) list.add(shop.shown(g, c.base));
            }
            return page(c, list, "goods");
        });

        // the goods carrying a tag, a page of them
        s.endpoints.put("v4/mall/goods/tagGoods.do", c -> {
            long tag = c.num("tagId");
            if (!shop.tags.containsKey(tag)) {
                return Reply.fail(-1, "No such tag");
            }
            List<Object> list = new ArrayList<>();
            for (JsonObject g : shop.goods.values()) {
                for (JsonElement t : g.has("tags") ? g.getAsJsonArray("tags") : new JsonArray()) {
                    if (t.getAsLong() == tag) list.add(shop.shown(g, c.base));
                }
            }
            return page(c, list, "goods");
        });

        // one goods: fields is the goods itself
        s.endpoints.put("v4/mall/goods/detail.do", c -> {
            JsonObject g = shop.goods.get(c.num("goodsId"));
            return g == null ? Reply.fail(-1, "This goods is no longer on sale") : Reply.ok(shop.shown(g, c.base));
        });
        // the detail page of a goods (the WebView of the detail screen)
        s.pages.put("shop/desc/", id -> {
            JsonObject g = id.matches("\\d+") ? shop.goods.get(Long.parseLong(id)) : null;
            return g == null ? null : g.get("name").getAsString() + "\n\n" + g.get("desc").getAsString();
        });

        s.endpoints.put("v4/mall/cart/list.do", c -> {
            User u = store.session(c);
            return u == null ? signIn() : Reply.ok(shop.cartFields(u.id, c.base));
        });

        // adds the items to the cart (to the count of a line already there)
        s.endpoints.put("v4/mall/cart/save.do", c -> {
            User u = store.session(c);
            if (u == null) return signIn();
            Map<String, Line> cart = shop.cart(u.id);
            Map<String, Line> changed = new LinkedHashMap<>();
            for (JsonElement e : items(c)) {
                JsonObject item = e.getAsJsonObject();
                long goodsId = num(item, "goodsId"), skuId = num(item, "skuId");
                Line had = cart.get(goodsId + ":" + skuId);
                Line line = new Line();
                line.goodsId = goodsId;
                line.skuId = skuId;
                line.count = (had == null ? 0 : had.count) + (int) num(item, "count");
                line.selected = !item.has("selected") || item.get("selected").getAsBoolean();
                String refused = shop.check(line);
                if (refused != null) return Reply.fail(-1, refused);
                changed.put(goodsId + ":" + skuId, line);
            }
            cart.putAll(changed);
            return Reply.ok(shop.cartFields(u.id, c.base));
        });

        // sets the count and the tick of lines already in the cart
        s.endpoints.put("v4/mall/cart/update.do", c -> {
            User u = store.session(c);
            if (u == null) return signIn();
            Map<String, Line> cart = shop.cart(u.id);
            Map<String, Line> changed = new LinkedHashMap<>();
            for (JsonElement e : items(c)) {
                JsonObject item = e.getAsJsonObject();
                String key = num(item, "goodsId") + ":" + num(item, "skuId");
                Line had = cart.get(key);
                if (had == null) return Reply.fail(-1, "This goods is no longer in your cart");
                Line line = new Line();
                line.goodsId = had.goodsId;
                line.skuId = had.skuId;
                line.count = item.has("count") ? (int) num(item, "count") : had.count;
                line.selected = item.has("selected") ? item.get("selected").getAsBoolean() : had.selected;
                String refused = shop.check(line);
                if (refused != null) return Reply.fail(-1, refused);
                changed.put(key, line);
            }
            cart.putAll(changed);
            return Reply.ok(shop.cartFields(u.id, c.base));
        });

        s.endpoints.put("v4/mall/cart/remove.do", c -> {
            User u = store.session(c);
            if (u == null) return signIn();
            Map<String, Line> cart = shop.cart(u.id);
            for (JsonElement e : items(c)) {
                cart.remove(num(e.getAsJsonObject(), "goodsId") + ":" + num(e.getAsJsonObject(), "skuId"));
            }
            return Reply.ok(shop.cartFields(u.id, c.base));
        });

        s.endpoints.put("v4/mall/cart/clear.do", c -> {
            User u = store.session(c);
            if (u == null) return signIn();
            shop.cart(u.id).clear();
            return Reply.ok(shop.cartFields(u.id, c.base));
        });

        s.endpoints.put("v4/mall/goods/favorite/save.do", c -> {
            User u = store.session(c);
            if (u == null) return signIn();
            if (!shop.goods.containsKey(c.num("goodsId"))) return Reply.fail(-1, "This goods is no longer on sale");
            shop.favorites.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(c.num("goodsId"));
            return Reply.ok("Added to your favourites", null);
        });

        s.endpoints.put("v4/mall/goods/favorite/remove.do", c -> {
            User u = store.session(c);
            if (u == null) return signIn();
            shop.favorites.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).remove(c.num("goodsId"));
            return Reply.ok("Removed from your favourites", null);
        });

        // status 1: a favourite; 0: not one
        s.endpoints.put("v4/mall/goods/favorite/check.do", c -> {
            User u = store.session(c);
            if (u == null) return signIn();
            boolean is = shop.favorites.getOrDefault(u.id, Set.of()).contains(c.num("goodsId"));
            return is ? Reply.ok("A favourite", null) : Reply.fail(0, "Not a favourite");
        });
    }

    public JsonObject category(long id) {
        for (JsonObject cat : categories) {
            if (cat.get("categoryId").getAsLong() == id) return cat;
        }
        return null;
    }

    /** a SKU of a goods, or null */
    public JsonObject sku(long goodsId, long skuId) {
        JsonObject g = goods.get(goodsId);
        if (g == null) return null;
        for (JsonElement e : g.getAsJsonArray("skues")) {
            if (e.getAsJsonObject().get("id").getAsLong() == skuId) return e.getAsJsonObject();
        }
        return null;
    }

    public Map<String, Line> cart(long userId) {
        return carts.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    /** why a cart line cannot be, or null when it can */
    String check(Line line) {
        JsonObject sku = sku(line.goodsId, line.skuId);
        if (sku == null) return "This goods is no longer on sale";
        int stock = sku.get("inventory").getAsInt();
        if (stock <= 0) return "Sold out";
        if (line.count < 1) return "The count must be at least 1";
        if (line.count > stock) return "Only " + stock + " left in stock";
        return null;
    }

    /**
     * A goods as the app reads it: tags as objects, property types filled in (SINGLE_SELECT unless
     * given), the lowest SKU price as the goods' price, addresses on this server.
     */
    JsonObject shown(JsonObject g, String base) {
        JsonObject o = g.deepCopy();
        JsonArray shownTags = new JsonArray();
        if (o.has("tags")) {
            for (JsonElement t : o.getAsJsonArray("tags")) {
                JsonObject tag = tags.get(t.getAsLong()).deepCopy();
                absolute(tag, base, "titleImageUrl");
                shownTags.add(tag);
            }
        }
        o.add("tags", shownTags);
        for (JsonElement e : o.getAsJsonArray("properties")) {
            JsonObject p = e.getAsJsonObject();
            if (!p.has("type")) p.addProperty("type", "SINGLE_SELECT");
            if (!p.has("propertyType")) p.addProperty("propertyType", p.get("type").getAsString());
        }
        BigDecimal lowest = null;
        for (JsonElement e : o.getAsJsonArray("skues")) {
            BigDecimal price = new BigDecimal(e.getAsJsonObject().get("discountPrice").getAsString());
            if (lowest == null || price.compareTo(lowest) < 0) lowest = price;
        }
        if (lowest != null) o.addProperty("discountPrice", lowest.toPlainString());
        if (!o.has("descUrl")) o.addProperty("descUrl", "shop/desc/" + o.get("goodsId").getAsLong());
        absolute(o, base, "imageUrl");
        absolute(o, base, "bigImageUrl");
        absolute(o, base, "descUrl");
        return o;
    }

    /**
     * A user's cart as the app reads it: {cart: [groups of CartGoods], amount}, amount being the
     * number of pieces (the badge). Each line carries its SKU's price and chosen properties. The
     * lines a promotion covers form its group, triggered when their ticked lines reach its
     * threshold, promotionCut being the sum it saves (mode 1 a fixed cut, mode 2 a share off);
     * the other lines form one group without a promotion.
     */
    Map<String, Object> cartFields(long userId, String base) {
        Map<JsonObject, List<Object>> byPromotion = new LinkedHashMap<>();
        Map<JsonObject, BigDecimal> covered = new HashMap<>();
        List<Object> plain = new ArrayList<>();
        int amount = 0;
        for (Line line : cart(userId).values()) {
            JsonObject g = goods.get(line.goodsId);
            JsonObject sku = sku(line.goodsId, line.skuId);
            List<Long> ids = new ArrayList<>();
            for (String id : sku.get("propIds").getAsString().split(",")) {
                if (!id.trim().isEmpty()) ids.add(Long.parseLong(id.trim()));
            }
            JsonArray props = new JsonArray();
            for (JsonElement p : shown(g, base).getAsJsonArray("properties")) {
                if (ids.contains(p.getAsJsonObject().get("id").getAsLong())) props.add(p);
            }
            Object shown = map("goodsId", line.goodsId, "skuId", line.skuId, "name", g.get("name").getAsString(),
                    "count", line.count, "price", sku.get("discountPrice").getAsString(),
                    "categoryId", g.get("categoryId").getAsLong(), "imageUrl", url(base, g.get("imageUrl").getAsString()),
                    "properties", props, "present", false, "selected", line.selected);
            amount += line.count;
            JsonObject promotion = null;
            for (JsonObject p : promotions) {
                if (!p.has("goodsIds") || p.getAsJsonArray("goodsIds").contains(g.get("goodsId"))) {
                    promotion = p;
                    break;
                }
            }
            if (promotion == null) {
                plain.add(shown);
                continue;
            }
            byPromotion.computeIfAbsent(promotion, k -> new ArrayList<>()).add(shown);
            BigDecimal sum = covered.getOrDefault(promotion, BigDecimal.ZERO);
            if (line.selected) sum = sum.add(new BigDecimal(sku.get("discountPrice").getAsString()).multiply(BigDecimal.valueOf(line.count)));
            covered.put(promotion, sum);
        }
        List<Object> groups = new ArrayList<>();
        for (Map.Entry<JsonObject, List<Object>> e : byPromotion.entrySet()) {
            JsonObject p = e.getKey();
            BigDecimal sum = covered.get(p);
            boolean triggered = sum.signum() > 0 && sum.compareTo(p.get("reach").getAsBigDecimal()) >= 0;
            BigDecimal cut = !triggered ? BigDecimal.ZERO : p.get("mode").getAsInt() == 1 ? p.get("cut").getAsBigDecimal()
                    : sum.multiply(p.get("off").getAsBigDecimal());
            groups.add(map("goods", e.getValue(), "triggered", triggered, "promotionId", p.get("salesPromotionId").getAsLong(),
                    "promotionTitle", p.get("title").getAsString(), "promotionMode", p.get("mode").getAsInt(),
                    "promotionCut", cut.setScale(2, RoundingMode.HALF_UP).toPlainString()));
        }
        if (!plain.isEmpty()) groups.add(map("goods", plain, "triggered", false));
        return map("cart", groups, "amount", amount);
    }

    /** a page of a list: {key: the page's entries, page: {current, pageSize, total (pages)}} */
    static Reply page(Call c, List<Object> all, String key) {
        int current = (int) Math.max(1, c.num("page"));
        int size = (int) (c.num("pageSize") > 0 ? c.num("pageSize") : 20);
        int from = Math.min(all.size(), (current - 1) * size);
        int to = Math.min(all.size(), from + size);
        int pages = (all.size() + size - 1) / size;
        return Reply.ok(map(key, new ArrayList<>(all.subList(from, to)),
                "page", map("current", current, "pageSize", size, "total", pages)));
    }

    static Reply signIn() {
        return Reply.fail(-5, "Please sign in again");
    }

    /** the request's cartItems (each {goodsId, skuId, count, selected}) */
    static JsonArray items(Call c) {
        return c.has("cartItems") && c.params.get("cartItems").isJsonArray() ? c.params.getAsJsonArray("cartItems") : new JsonArray();
    }

    static long num(JsonObject o, String key) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** a relative address made one on this server */
    static void absolute(JsonObject o, String base, String key) {
        if (o.has(key)) o.addProperty(key, url(base, o.get(key).getAsString()));
    }

    static String url(String base, String address) {
        return address.matches("^[a-z]+://.*") ? address : base + address;
    }
}
