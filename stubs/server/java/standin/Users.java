// Stand-in for the broadcaster's user services (secure2 .../usuarios/services/): TV pairing, tokens, user info, favourites, lists, history.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps per user, in memory, the favourites, lists and history the app sends, starting from {@code <data>/users.json};
 * a user is found by the token of the {@code x-tv-token} header ({@code deviceId|token|millis}). A TV pairs by
 * tvSetDevice (a device id and a pin), the user confirms the pin (here: by itself after
 * {@code standin.pairingDelayMs}, 3000 ms by default, negative = never, or {@link StandInServer#confirmPairing}),
 * and tvSearchToken then answers the token.
 */
final class Users {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A user of users.json with its state. */
    private static final class User {
        String key;
        JsonObject info = new JsonObject();
        final List<String> favorites = new ArrayList<>();
        final Map<String, LinkedHashSet<String>> lists = new HashMap<>();
        /** video id -> {progress, duration} in seconds, most recent first. */
        final LinkedHashMap<String, JsonObject> historic = new LinkedHashMap<>();
    }

    /** A TV waiting for its pin to be confirmed. */
    private static final class Pairing {
        String deviceId;
        String pin;
        long created;
        String userKey;
        String token;
    }

    private static Map<String, User> sUsers;
    private static final Map<String, String> sTokens = new HashMap<>();
    private static final Map<String, String> sTokenDevices = new HashMap<>();
    private static final Map<String, Pairing> sPairings = new HashMap<>();
    private static String sPairingUser;

    private Users() {
    }

    /***********/
    /** STATE **/
    /***********/

    /** Back to users.json's state: favourites, lists, history, pairings and issued tokens. */
    static synchronized void reset() {
        sUsers = null;
        sTokens.clear();
        sTokenDevices.clear();
        sPairings.clear();
        sPairingUser = null;
    }

    private static void load() {
        if (sUsers != null) {
            return;
        }
        sUsers = new LinkedHashMap<>();
        Path f = Data.root().resolve("users.json");
        JsonObject root = new JsonObject();
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(f), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ignored) {
        }
        JsonArray users = root.has("users") ? root.getAsJsonArray("users") : new JsonArray();
        for (JsonElement e : users) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.key = str(o, "key");
            if (o.has("info") && o.get("info").isJsonObject()) {
                u.info = o.getAsJsonObject("info");
            }
            if (o.has("favorites")) {
                for (JsonElement id : o.getAsJsonArray("favorites")) {
                    u.favorites.add(id.getAsString());
                }
            }
            LinkedHashSet<String> list = new LinkedHashSet<>();
            if (o.has("list")) {
                for (JsonElement id : o.getAsJsonArray("list")) {
                    list.add(id.getAsString());
                }
            }
            u.lists.put(uid(u), list);
            if (o.has("historic")) {
                for (JsonElement h : o.getAsJsonArray("historic")) {
                    JsonObject ho = h.getAsJsonObject();
                    u.historic.put(str(ho, "id"), ho);
                }
            }
            sUsers.put(u.key, u);
            String token = str(o, "token");
            if (token != null) {
                sTokens.put(token, u.key);
                sTokenDevices.put(token, str(o, "deviceID"));
            }
        }
        sPairingUser = str(root, "pairingUser");
        if (sPairingUser == null && !sUsers.isEmpty()) {
            sPairingUser = sUsers.keySet().iterator().next();
        }
    }

    /** Marks the pairing of this pin as confirmed by userKey (null = users.json's pairingUser). */
    static synchronized boolean confirmPairing(String pin, String userKey) {
        load();
        for (Pairing p : sPairings.values()) {
            if (p.pin.equals(pin) && p.userKey == null) {
                p.userKey = userKey != null ? userKey : sPairingUser;
                return true;
            }
        }
        return false;
    }

    /** Which user the next pairings sign in (a key of users.json). */
    static synchronized void setPairingUser(String userKey) {
        load();
        sPairingUser = userKey;
    }

    /**************/
    /** HANDLERS **/
    /**************/

    private static final Pattern LIST = Pattern.compile("myLists/([^/]+)/contents/?");
    private static final Pattern HISTORIC_ID = Pattern.compile("(deleteHistoric|resumeHistoricId)/([^/]+)/?");

    static synchronized Http.Resp handle(Http.Req req, Matcher m) {
        load();
        String op = m.group(1);
        switch (op) {
            case "TV/tvSetDevice":
                return setDevice();
            case "TV/tvSearchToken":
                return searchToken(req.param("pinCode"), req.param("deviceID"));
            default:
                break;
        }
        String token = token(req);
        User u = token != null && sTokens.containsKey(token) ? sUsers.get(sTokens.get(token)) : null;
        if (u == null) {
            return Http.Resp.error(401, "Invalid or missing x-tv-token");
        }
        switch (op) {
            case "TV/tvRefreshToken": {
                String fresh = newToken(u.key, sTokenDevices.get(token));
                JsonObject o = new JsonObject();
                o.addProperty("token", fresh);
                return Http.Resp.json(o);
            }
            case "TV/tvDeleteDevice": {
                String device = sTokenDevices.get(token);
                List<String> gone = new ArrayList<>();
                gone.add(token);
                for (Map.Entry<String, String> e : sTokenDevices.entrySet()) {
                    if (device != null && device.equals(e.getValue())) {
                        gone.add(e.getKey());
                    }
                }
                for (String t : gone) {
                    sTokens.remove(t);
                    sTokenDevices.remove(t);
                }
                return ok();
            }
            case "getInfoUser":
                return Http.Resp.json(u.info);
            case "myFavorites": {
                List<JsonObject> items = new ArrayList<>();
                for (String id : u.favorites) {
                    items.add(Data.program(id));
                }
                return Http.Resp.json(Data.api(items, Data.pageNumber(req), Data.pageSize(req, Data.DEFAULT_PAGE_SIZE)));
            }
            case "addFavorites": {
                String id = firstString(req.bodyJson(), "idProgram", "programId", "id");
                if (id == null) {
                    return Http.Resp.error(400, "No programme id");
                }
                if (!u.favorites.contains(id)) {
                    u.favorites.add(0, id);
                }
                return ok();
            }
            case "delFavorites": {
                String id = firstString(req.bodyJson(), "idProgram", "programId", "id");
                if (id == null || !u.favorites.remove(id)) {
                    return Http.Resp.error(404, "Not a favourite");
                }
                return ok();
            }
            case "addToList": {
                JsonObject body = req.bodyJson();
                JsonObject item = body.has("item") && body.get("item").isJsonObject() ? body.getAsJsonObject("item") : new JsonObject();
                String id = firstString(item, "id", "cmsId");
                if (id == null) {
                    return Http.Resp.error(400, "No item id");
                }
                list(u, firstString(body, "idList", "listId")).add(id);
                return ok();
            }
            case "delFromList": {
                JsonObject body = req.bodyJson();
                String id = firstString(body, "cmsId", "id");
                if (id == null || !list(u, firstString(body, "idList", "listId")).remove(id)) {
                    return Http.Resp.error(404, "Not in the list");
                }
                return ok();
            }
            case "getHistoric":
                return historic(u, req);
            case "getHistoricIds": {
                List<JsonObject> items = new ArrayList<>();
                for (String id : req.paramList("historic_array")) {
                    if (u.historic.containsKey(id)) {
                        items.add(historicItem(id, u.historic.get(id)));
                    }
                }
                return Http.Resp.json(Data.api(items, 1, Math.max(1, items.size())));
            }
            case "setHistoric": {
                JsonObject body = req.bodyJson();
                String id = firstString(body, "cmsId", "id");
                if (id == null) {
                    return Http.Resp.error(400, "No cmsId");
                }
                JsonObject h = new JsonObject();
                h.addProperty("id", id);
                h.add("progress", body.has("progress") ? body.get("progress") : null);
                h.add("duration", body.has("duration") ? body.get("duration") : null);
                u.historic.remove(id);
                LinkedHashMap<String, JsonObject> copy = new LinkedHashMap<>(u.historic);
                u.historic.clear();
                u.historic.put(id, h);
                u.historic.putAll(copy);
                List<JsonObject> items = new ArrayList<>();
                items.add(historicItem(id, h));
                return Http.Resp.json(Data.api(items, 1, 1));
            }
            default:
                break;
        }
        Matcher lm = LIST.matcher(op);
        if (lm.matches()) {
            LinkedHashSet<String> list = list(u, lm.group(1));
            List<String> wanted = req.paramList("contents_array");
            List<JsonObject> items = new ArrayList<>();
            List<String> ids = new ArrayList<>(list);
            Collections.reverse(ids);
            for (String id : ids) {
                if (req.param("contents_array") == null || wanted.contains(id)) {
                    items.add(Data.video(id));
                }
            }
            return Http.Resp.json(Data.api(items, Data.pageNumber(req), Data.pageSize(req, Data.DEFAULT_PAGE_SIZE)));
        }
        Matcher hm = HISTORIC_ID.matcher(op);
        if (hm.matches()) {
            String id = hm.group(2);
            List<JsonObject> items = new ArrayList<>();
            if (hm.group(1).equals("deleteHistoric")) {
                JsonObject removed = u.historic.remove(id);
                if (removed == null) {
                    return Http.Resp.error(404, "Not in the history");
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                items.add(o);
            } else if (u.historic.containsKey(id)) {
                items.add(historicItem(id, u.historic.get(id)));
            }
            return Http.Resp.json(Data.api(items, 1, Math.max(1, items.size())));
        }
        return Http.Resp.error(404, "Unknown user service " + op);
    }

    /*************/
    /** PAIRING **/
    /*************/

    private static Http.Resp setDevice() {
        Pairing p = new Pairing();
        p.deviceId = "tv-" + Long.toHexString(RANDOM.nextLong() & 0xffffffffffffL);
        p.pin = String.format("%06d", RANDOM.nextInt(1_000_000));
        p.created = System.currentTimeMillis();
        sPairings.put(p.deviceId, p);
        JsonObject o = new JsonObject();
        o.addProperty("deviceID", p.deviceId);
        o.addProperty("devicePinCode", p.pin);
        return Http.Resp.json(o);
    }

    private static Http.Resp searchToken(String pin, String deviceId) {
        Pairing p = deviceId != null ? sPairings.get(deviceId) : null;
        if (p == null || !p.pin.equals(pin)) {
            return Http.Resp.error(404, "Unknown device or pin");
        }
        long delay = Long.getLong("standin.pairingDelayMs", 3000L);
        if (p.userKey == null && delay >= 0 && System.currentTimeMillis() - p.created >= delay) {
            p.userKey = sPairingUser;
        }
        JsonObject o = new JsonObject();
        if (p.userKey != null && sUsers.containsKey(p.userKey)) {
            if (p.token == null) {
                p.token = newToken(p.userKey, p.deviceId);
            }
            o.addProperty("token", p.token);
        }
        return Http.Resp.json(o);
    }

    private static String newToken(String userKey, String deviceId) {
        String token = userKey + "-" + Long.toHexString(RANDOM.nextLong() & 0xffffffffffffL);
        sTokens.put(token, userKey);
        sTokenDevices.put(token, deviceId);
        return token;
    }

    /***********/
    /** UTILS **/
    /***********/

    /** The token part of x-tv-token "deviceId|token|millis". */
    private static String token(Http.Req req) {
        String h = req.header("x-tv-token");
        if (h == null) {
            return null;
        }
        String[] parts = h.split("\\|");
        return parts.length >= 2 ? parts[1] : null;
    }

    /** Checks a tvtoken query value ("deviceId|token|millis") as the stream hosts do. */
    static synchronized boolean validTvToken(String tvtoken) {
        load();
        String[] parts = tvtoken.split("\\|");
        return parts.length >= 2 && sTokens.containsKey(parts[1]);
    }

    private static Http.Resp historic(User u, Http.Req req) {
        String programRef = req.param("programRef");
        List<JsonObject> items = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : u.historic.entrySet()) {
            JsonObject item = historicItem(e.getKey(), e.getValue());
            if (programRef == null || programRef.equals(programId(item))) {
                items.add(item);
            }
        }
        return Http.Resp.json(Data.api(items, Data.pageNumber(req), Data.pageSize(req, Data.DEFAULT_PAGE_SIZE)));
    }

    /** The video with its progress in mediaStatus (seconds). */
    private static JsonObject historicItem(String id, JsonObject h) {
        JsonObject item = Data.video(id);
        JsonObject status = new JsonObject();
        status.add("progress", h.has("progress") ? h.get("progress") : null);
        item.add("mediaStatus", status);
        if (!item.has("duration") && h.has("duration") && !h.get("duration").isJsonNull()) {
            item.addProperty("duration", h.get("duration").getAsLong() * 1000L);
        }
        return item;
    }

    /** The last segment of the video's programRef (a URL or an id). */
    private static String programId(JsonObject video) {
        String ref = str(video, "programRef");
        if (ref == null) {
            return null;
        }
        ref = ref.replaceAll("/+$", "");
        return ref.substring(ref.lastIndexOf('/') + 1);
    }

    private static LinkedHashSet<String> list(User u, String listId) {
        return u.lists.computeIfAbsent(listId != null ? listId : uid(u), k -> new LinkedHashSet<>());
    }

    private static String uid(User u) {
        String uid = firstString(u.info, "UID", "uid");
        return uid != null ? uid : u.key;
    }

    private static Http.Resp ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        return Http.Resp.json(o);
    }

    private static String firstString(JsonObject o, String... keys) {
        for (String k : keys) {
            String v = str(o, k);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }
}
