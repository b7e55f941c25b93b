/*
 * Stand-in backend (see ApiServer): what the VPN screens ask for beside the lines - the flat ads
 * (app-flat placements: entries with a name, a link and images) seeded from vpn.json next to
 * data.json, their images, served by this server, and the page of an entry without an app link.
 */
package stubserver;

import static stubserver.ApiServer.map;

import stubserver.ApiServer.Reply;
import stubserver.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class VpnApis {

    static void register(ApiServer s) {
        Store store = s.store;
        JsonObject vpn = load();
        JsonObject flats = vpn.getAsJsonObject("flats");

        // the entries of one placement, a page at a time; a guest sends no user, a user a valid session
        s.endpoints.put("v4/appflat/list.do", c -> {
            if (c.has("userId") && store.session(c) == null) {
                return Reply.fail(-5, "Please sign in again");
            }
            JsonArray all = flats.has(c.str("position")) ? flats.getAsJsonArray(c.str("position")) : new JsonArray();
            long size = Math.max(1, c.num("pageSize")), from = (Math.max(1, c.num("page")) - 1) * size;
            JsonArray info = new JsonArray();
            for (int i = (int) from; i < all.size() && i < from + size; i++) {
                JsonObject entry = all.get(i).getAsJsonObject().deepCopy();
                JsonArray imgs = new JsonArray();
                for (JsonElement img : entry.getAsJsonArray("imgUrls")) imgs.add(c.base + "flat/" + img.getAsString());
                entry.add("imgUrls", imgs);
                info.add(entry);
            }
            return Reply.ok(map("appInfo", info, "total", all.size()));
        });

        // the page of an entry without an app link (appflat/notifySelf.do?userId&token&appId, the app's web view):
        // its name and link; the tap is logged with the signed-in user, if any
        s.pages.put("appflat/notifySelf.do", rest -> {
            Map<String, String> q = ApiServer.query(rest.substring(rest.indexOf('?') + 1));
            for (String key : flats.keySet()) {
                for (JsonElement e : flats.getAsJsonArray(key)) {
                    JsonObject entry = e.getAsJsonObject();
                    if (!entry.get("appId").getAsString().equals(q.get("appId"))) continue;
                    User u;
                    synchronized (store) {
                        u = store.session(new ApiServer.Call("appflat/notifySelf.do", ApiServer.gson.toJsonTree(q).getAsJsonObject(), null));
                    }
                    ApiServer.log("appflat " + q.get("appId") + " opened by " + (u == null ? "a guest" : "user " + u.id));
                    return "<html><head><title>" + entry.get("name").getAsString() + "</title></head><body><h3>" + entry.get("name").getAsString()
                            + "</h3><a href=\"" + entry.get("url").getAsString() + "\">" + entry.get("url").getAsString() + "</a></body></html>";
                }
            }
            return null;
        });

        // an ad image: a 1x1 BMP in the entry's colour (its bytes all below 0x80, so the text page carries them as they are)
        s.pages.put("flat/", name -> {
            for (String key : flats.keySet()) {
                for (JsonElement e : flats.getAsJsonArray(key)) {
                    JsonObject entry = e.getAsJsonObject();
                    for (JsonElement img : entry.getAsJsonArray("imgUrls")) {
                        if (img.getAsString().equals(name)) return bmp(entry.get("colour").getAsInt());
                    }
                }
            }
            return null;
        });
    }

    private static JsonObject load() {
        Path file = Paths.get(System.getProperty("stub.data", "stubs/server/data.json")).resolveSibling("vpn.json");
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 1x1, 24 bits: file header, info header, one pixel (blue, green, red) and its row padding */
    private static String bmp(int rgb) {
        int[] b = {'B', 'M', 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0,
                40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0,
                0x13, 0x0b, 0, 0, 0x13, 0x0b, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                rgb & 0x7f, (rgb >> 8) & 0x7f, (rgb >> 16) & 0x7f, 0};
        StringBuilder s = new StringBuilder();
        for (int x : b) s.append((char) x);
        return s.toString();
    }
}
