/*
 * Stand-in backend's state (see ApiServer): accounts, sessions and VPN authorities in memory,
 * seeded from the data file (data.json: config, version, users, lines, groups, share texts) and
 * the rule files beside it (rules/). Callers hold the Store's lock while they use it.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Store {

    public static final long DAY = 86400000L;

    /** An account. */
    public static class User {
        public long id;
        public String openId;
        public String password;
        /** session token, null when signed out */
        public String token;
        public int loginType = 4;
        public long vipEndTime;
        /** VPN credentials of a VIP, made on first use */
        public String authKey;
        public String vpnToken;
        public long flowCurrent;
        /** third-party accounts: loginType -> openId there */
        public Map<Integer, String> bound = new HashMap<>();

        public boolean isVip() {
            return vipEndTime > System.currentTimeMillis();
        }
    }

    /** the data file as read */
    public final JsonObject data;
    private final Path dir;
    public final Map<Long, User> users = new LinkedHashMap<>();
    /** free VPN credentials by device (mac): {authKey, token} */
    public final Map<String, String[]> freeAuthorities = new HashMap<>();
    private long nextUserId = 10001;
    private final SecureRandom random = new SecureRandom();

    private Store(JsonObject data, Path dir) {
        this.data = data;
        this.dir = dir;
    }

    public static Store load(Path file) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        Store store = new Store(data, file.toAbsolutePath().getParent());
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = store.addUser(u.get("openId").getAsString(), u.get("password").getAsString());
            if (u.has("vipDays")) user.vipEndTime = System.currentTimeMillis() + u.get("vipDays").getAsLong() * DAY;
            if (u.has("bound")) {
                for (Map.Entry<String, JsonElement> b : u.getAsJsonObject("bound").entrySet()) {
                    user.bound.put(Integer.parseInt(b.getKey()), b.getValue().getAsString());
                }
            }
        }
        return store;
    }

    public User addUser(String openId, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.openId = openId;
        u.password = password;
        users.put(u.id, u);
        return u;
    }

    public User byOpenId(String openId) {
        for (User u : users.values()) {
            if (u.openId.equalsIgnoreCase(openId)) return u;
        }
        return null;
    }

    /** the account bound to a third-party id of that login type, or null */
    public User byBound(int loginType, String openId) {
        for (User u : users.values()) {
            if (openId.equals(u.bound.get(loginType))) return u;
        }
        return null;
    }

    /** the signed-in user the call names by userId and token, or null */
    public User session(ApiServer.Call c) {
        User u = users.get(c.num("userId"));
        return u != null && u.token != null && u.token.equals(c.str("token")) ? u : null;
    }

    /** a fresh random token (32 hex digits) */
    public String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public JsonArray array(String key) {
        return data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
    }

    public JsonObject object(String key) {
        return data.has(key) ? data.getAsJsonObject(key) : new JsonObject();
    }

    /** a rule file from rules/, or null (only plain file names) */
    public String ruleFile(String name) {
        if (!name.matches("[A-Za-z0-9_.-]+")) return null;
        try {
            return Files.readString(dir.resolve("rules").resolve(name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
