/*
 * Stand-in backend (see ApiServer): what start-up and the VPN screens ask for - client config,
 * probe (speed-test) addresses, free and VIP VPN authority, lines and their rule files, share
 * texts, version check, the modules switched on for this client.
 */
package stubserver;

import static stubserver.ApiServer.map;

import stubserver.ApiServer.Reply;
import stubserver.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClientApis {

    static void register(ApiServer s) {
        Store store = s.store;

        // the client config; the app takes its API host from fields.domain (a string holding JSON)
        s.endpoints.put("v4/client/conf.do", c -> {
            JsonObject conf = store.object("config");
            return Reply.ok(map(
                    "customServiceQQ", str(conf, "customServiceQQ"),
                    "customServiceQQGroup", str(conf, "customServiceQQGroup"),
                    "customServiceQQGroupKey", str(conf, "customServiceQQGroupKey"),
                    "payPlatforms", conf.has("payPlatforms") ? conf.get("payPlatforms").toString() : "[]",
                    "domain", ApiServer.gson.toJson(map("ws", c.base))));
        });

        // the modules switched on (fields.open), from the data file
        s.endpoints.put("v4/client/moduleCheck.do", c -> {
            List<String> open = new ArrayList<>();
            for (JsonElement e : store.array("modules")) open.add(e.getAsString());
            return Reply.ok(map("open", open));
        });

        // speed-test addresses: files on this server
        s.endpoints.put("v4/probe/probe.do", c -> {
            List<String> urls = new ArrayList<>();
            for (JsonElement e : store.array("probes")) urls.add(c.base + "probe/" + e.getAsString());
            return Reply.ok(map("urls", urls));
        });
        s.pages.put("probe/", name -> {
            for (JsonElement e : store.array("probes")) {
                if (e.getAsString().equals(name)) return "x".repeat(16 * 1024);
            }
            return null;
        });

        // free lines: credentials per device, the same for the same mac
        s.endpoints.put("v4/invpn/getFreeAuthority.do", c -> {
            String mac = c.str("mac");
            if (mac.isEmpty()) {
                return Reply.fail(-1, "Unknown device");
            }
            String[] a = store.freeAuthorities.computeIfAbsent(mac, m -> new String[]{store.newToken(), store.newToken()});
            return Reply.ok(map("authKey", a[0], "token", a[1], "flowLimit", store.data.get("freeFlowLimit").getAsLong(), "flowCurrent", 0));
        });

        // VIP lines: credentials of a signed-in VIP
        s.endpoints.put("v4/invpn/getAuthority.do", c -> {
            User u = store.session(c);
            if (u == null) {
                return Reply.fail(-5, "Please sign in again");
            }
            if (!u.isVip()) {
                return Reply.fail(-1, "VIP lines need a VIP membership");
            }
            if (u.authKey == null) {
                u.authKey = store.newToken();
                u.vpnToken = store.newToken();
            }
            return Reply.ok(map("authKey", u.authKey, "token", u.vpnToken, "flowLimit", 0, "flowCurrent", u.flowCurrent));
        });

        // the lines, with their rule files on this server; a line without a host is on this machine
        s.endpoints.put("v4/invpn/getLines.do", c -> {
            String host = c.base.replaceAll("^http://|:\\d+/$", "");
            JsonArray lines = new JsonArray();
            for (JsonElement e : store.array("lines")) {
                JsonObject line = e.getAsJsonObject().deepCopy();
                if (!line.has("host")) line.addProperty("host", host);
                for (String key : new String[]{"ruleUrl", "defaultRuleUrl"}) {
                    if (line.has(key)) line.addProperty(key, c.base + "rules/" + line.get(key).getAsString());
                }
                lines.add(line);
            }
            return Reply.ok(map("lines", lines, "groups", store.array("groups")));
        });
        s.pages.put("rules/", store::ruleFile);

        // share texts of a share type; a signed-in user's link carries his id
        s.endpoints.put("v4/share/shareMsg.do", c -> {
            JsonObject share = store.object("share");
            String type = c.str("shareType");
            if (!share.has(type)) {
                return Reply.fail(-1, "Unknown share type");
            }
            User u = store.session(c);
            JsonArray info = new JsonArray();
            for (JsonElement e : share.getAsJsonArray(type)) {
                JsonObject i = e.getAsJsonObject().deepCopy();
                if (u != null) i.addProperty("url", i.get("url").getAsString() + "?inviter=" + u.id);
                info.add(i);
            }
            return Reply.ok(map("info", info));
        });

        // status 1 with url: an update may be taken; -1 with url: the client is too old to go on
        s.endpoints.put("v4/client/versionCheck.do", c -> {
            JsonObject v = store.object("version");
            String latest = str(v, "latest");
            String client = c.str("clientVersion");
            Map<String, Object> fields = map("clientVersion", latest);
            if (compare(client, str(v, "minimum")) < 0) {
                fields.put("url", c.base + str(v, "download"));
                return new Reply(-1, str(v, "note"), fields);
            }
            if (compare(client, latest) < 0) {
                fields.put("url", c.base + str(v, "download"));
                return Reply.ok(str(v, "note"), fields);
            }
            return Reply.ok("Up to date", fields);
        });
    }

    static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** compares dotted version numbers part by part ("2.0.0.9" < "2.0.0.10") */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
