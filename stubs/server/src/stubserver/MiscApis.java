/*
 * Stand-in backend (see ApiServer): the coupons of a user (list per state, use, give to a friend)
 * and the message centre. Seed data from misc.json next to data.json: coupons by owner's e-mail,
 * messages to everyone ("all") or to one account. Status codes: 1 success, -1 refused (msg
 * shown), -5 token no longer valid.
 */
package stubserver;

import static stubserver.ApiServer.map;

import stubserver.ApiServer.Reply;
import stubserver.Store.User;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MiscApis {

    /** A coupon and its state. */
    static class Coupon {
        long id;
        long ownerId;
        String title;
        String sourceName;
        long expireTime;
        int giftable;
        JsonObject props;
        /** VIP time the coupon gives when used; 0 for a cash coupon (used when paying an order) */
        long vipMinutes;
        boolean used;
        String giftCode;

        boolean isUnused(long now) {
            return !used && expireTime > now;
        }

        Map<String, Object> fields() {
            return map("id", id, "title", title, "sourceName", sourceName, "expireTime", expireTime,
                    "giftable", giftable, "props", props);
        }
    }

    static final List<Coupon> coupons = new ArrayList<>();
    static long nextCouponId = 1;

    static void register(ApiServer s) {
        Store store = s.store;
        JsonObject data = load();
        long now = System.currentTimeMillis();
        for (JsonElement e : data.getAsJsonArray("coupons")) {
            JsonObject o = e.getAsJsonObject();
            User owner = store.byOpenId(o.get("owner").getAsString());
            if (owner == null) continue;
            Coupon c = new Coupon();
            c.id = nextCouponId++;
            c.ownerId = owner.id;
            c.title = o.get("title").getAsString();
            c.sourceName = o.get("sourceName").getAsString();
            c.expireTime = now + o.get("expiresInDays").getAsLong() * Store.DAY;
            c.giftable = o.get("giftable").getAsInt();
            c.props = o.getAsJsonObject("props");
            c.vipMinutes = o.has("vipMinutes") ? o.get("vipMinutes").getAsLong() : 0;
            c.used = o.has("used") && o.get("used").getAsBoolean();
            coupons.add(c);
        }

        // a page of one user's coupons in one state: type 2 unused, type 3 used or expired,
        // other types by status (0 unused, 1 used, -1 expired)
        s.endpoints.put("v4/coupon/list.do", c -> {
            User u = store.session(c);
            if (u == null) {
                return Reply.fail(-5, "Please sign in again");
            }
            long type = c.num("type"), status = c.num("status");
            boolean unused = type == 2 || (type != 3 && status == 0);
            boolean used = type == 3 || (type != 2 && status == 1);
            boolean expired = type == 3 || (type != 2 && status == -1);
            if (!unused && !used && !expired) {
                return Reply.fail(-1, "Unknown coupon state");
            }
            long t = System.currentTimeMillis();
            List<Coupon> list = new ArrayList<>();
            for (Coupon k : coupons) {
                if (k.ownerId != u.id) continue;
                if (k.isUnused(t) ? unused : k.used ? used : expired) list.add(k);
            }
            // the next to expire first; used and expired ones the latest first
            Comparator<Coupon> byExpiry = Comparator.comparingLong(k -> k.expireTime);
            list.sort(unused ? byExpiry : byExpiry.reversed());
            long size = c.num("pageSize") > 0 ? c.num("pageSize") : 50;
            long from = Math.max(0, c.num("page") - 1) * size;
            List<Map<String, Object>> page = new ArrayList<>();
            for (long i = from; i < Math.min(list.size(), from + size); i++) page.add(list.get((int) i).fields());
            return Reply.ok(map("coupons", page));
        });

        // use a VIP-time coupon now: the time goes onto the user's VIP
        s.endpoints.put("v4/coupon/consume.do", c -> {
            User u = store.session(c);
            if (u == null) {
                return Reply.fail(-5, "Please sign in again");
            }
            Coupon k = own(u, c.num("couponId"));
            if (k == null || !k.isUnused(System.currentTimeMillis())) {
                return Reply.fail(-1, "This coupon can no longer be used");
            }
            if (k.vipMinutes <= 0) {
                return Reply.fail(-1, "Use this coupon when you pay for an order");
            }
            k.used = true;
            u.vipEndTime = Math.max(u.vipEndTime, System.currentTimeMillis()) + k.vipMinutes * 60000L;
            return Reply.ok("VIP time added", map("vipEndTime", u.vipEndTime));
        });

        // give a coupon to a friend: a link that claims it (one code per coupon)
        s.endpoints.put("v4/coupon/gift.do", c -> {
            User u = store.session(c);
            if (u == null) {
                return Reply.fail(-5, "Please sign in again");
            }
            Coupon k = own(u, c.num("couponId"));
            if (k == null || !k.isUnused(System.currentTimeMillis()) || (k.giftable != 1 && k.giftable != 2)) {
                return Reply.fail(-1, "This coupon cannot be given");
            }
            if (k.giftCode == null) k.giftCode = store.newToken().substring(0, 12);
            return Reply.ok("A coupon for you: " + k.title, map("url", c.base + "coupon/receive.html?code=" + k.giftCode));
        });

        // the message centre: type 1 messages to everyone, type 2 also the user's own
        s.endpoints.put("v4/message/query.do", c -> {
            User u = null;
            if (c.num("type") == 2) {
                u = store.session(c);
                if (u == null) {
                    return Reply.fail(-5, "Please sign in again");
                }
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("messages")) {
                JsonObject m = e.getAsJsonObject();
                String to = m.get("to").getAsString();
                if (!to.equals("all") && (u == null || !to.equalsIgnoreCase(u.openId))) continue;
                boolean read = false;
                if (u != null && m.has("readBy")) {
                    for (JsonElement r : m.getAsJsonArray("readBy")) read |= r.getAsString().equalsIgnoreCase(u.openId);
                }
                list.add(map("id", m.get("id").getAsLong(), "title", m.get("title").getAsString(),
                        "createTime", m.get("createTime").getAsString(), "read", read ? 1 : 0));
            }
            list.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("createTime")).reversed());
            long size = c.num("pageSize") > 0 ? c.num("pageSize") : 20;
            int from = (int) (Math.max(0, c.num("page") - 1) * size);
            return Reply.ok(map("list", list.subList(Math.min(from, list.size()), (int) Math.min(list.size(), from + size))));
        });
    }

    static Coupon own(User u, long id) {
        for (Coupon k : coupons) {
            if (k.id == id && k.ownerId == u.id) return k;
        }
        return null;
    }

    static JsonObject load() {
        Path file = Paths.get(System.getProperty("stub.data", "stubs/server/data.json")).resolveSibling("misc.json");
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }
}
