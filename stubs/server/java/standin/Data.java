// Stand-in for the broadcaster's content servers: the data files, their paging, the item index and the text search.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Serves {@code <data>/<host>/<path>} for a GET of host+path (also {@code <path>.json} and
 * {@code <path>/index.json}, and first {@code <path without .json>/<param>=<value>[.json]} for each query parameter
 * that selects content, e.g. {@code recommendation/program/item=_pr_1001.json} for {@code ?item=/pr/1001}), pages every {@code page.items} list by the {@code page}/{@code size} parameters, and indexes the items of
 * all data files by id for the user services and the search.
 */
final class Data {

    /** Query parameters that never select a data file (paging, sorting, tracking, sizes, tokens). */
    static final Set<String> NOT_SELECTORS = new HashSet<>(Arrays.asList(
            "page", "size", "pageSize", "page_size", "sort", "sortField", "order", "App", "did", "uid", "tvtoken",
            "w", "h", "source", "media", "tipology", "context", "type_completo"));

    static final int DEFAULT_PAGE_SIZE = 20;
    static final int SEARCH_PAGE_SIZE = 4;

    /** JSON merged into the data files whose "host/path" matches (StandInServer.overrideJson), in order. */
    static final Map<Pattern, String> PATCHES = Collections.synchronizedMap(new LinkedHashMap<>());

    private static Map<String, JsonObject> sPrograms;
    private static Map<String, JsonObject> sVideos;

    private Data() {
    }

    static Path root() {
        return Paths.get(System.getProperty("standin.data", "stubs/server/data")).toAbsolutePath().normalize();
    }

    /** Forgets the index, so it is rebuilt from the files on next use. */
    static synchronized void reload() {
        sPrograms = null;
        sVideos = null;
    }

    /*************/
    /** STATIC **/
    /*************/

    /** The data file for host+path (and its selecting query parameters), or null. */
    static Path find(Http.Req req) {
        Path root = root();
        String p = req.path.replaceAll("^/+", "").replaceAll("/+$", "");
        String bare = p.replaceAll("\\.json$", "");
        List<String> stems = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : req.params.entrySet()) {
            if (NOT_SELECTORS.contains(e.getKey())) {
                continue;
            }
            for (String v : e.getValue()) {
                stems.add(bare + "/" + e.getKey() + "=" + v.replaceAll("[/\\\\:*?\"<>|]", "_"));
            }
        }
        stems.add(p);
        for (String stem : stems) {
            for (String suffix : new String[]{"", ".json", "/index.json"}) {
                Path f = root.resolve(req.host).resolve(stem + suffix).normalize();
                if (f.startsWith(root.resolve(req.host)) && Files.isRegularFile(f)) {
                    return f;
                }
            }
        }
        return null;
    }

    static Http.Resp serveStatic(Http.Req req, Matcher m) throws IOException {
        if (!"GET".equals(req.method) && !"HEAD".equals(req.method)) {
            return null;
        }
        Path f = find(req);
        if (f == null) {
            return null;
        }
        String name = f.getFileName().toString().toLowerCase(Locale.ROOT);
        byte[] bytes = Files.readAllBytes(f);
        if (name.endsWith(".json") || name.indexOf('.') < 0 && looksLikeJson(bytes)) {
            JsonElement json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            synchronized (PATCHES) {
                for (Map.Entry<Pattern, String> e : PATCHES.entrySet()) {
                    if (e.getKey().matcher(req.host + req.path).matches()) {
                        merge(json.getAsJsonObject(), JsonParser.parseString(e.getValue()).getAsJsonObject());
                    }
                }
            }
            return Http.Resp.json(applyPaging(json, req));
        }
        return Http.Resp.bytes(contentType(name), bytes);
    }

    /** Merges patch into target: objects key by key, anything else replaced. */
    private static void merge(JsonObject target, JsonObject patch) {
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            JsonElement old = target.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                target.add(e.getKey(), e.getValue());
            }
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".mpd")) return "application/dash+xml";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".mp4") || name.endsWith(".m4s")) return "video/mp4";
        if (name.endsWith(".vtt")) return "text/vtt; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".xml")) return "application/xml; charset=utf-8";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html; charset=utf-8";
        return "text/plain; charset=utf-8";
    }

    private static boolean looksLikeJson(byte[] bytes) {
        for (byte b : bytes) {
            if (!Character.isWhitespace(b)) {
                return b == '{' || b == '[';
            }
        }
        return false;
    }

    /************/
    /** PAGING **/
    /************/

    static int pageNumber(Http.Req req) {
        return Math.max(1, req.paramInt("page", 1));
    }

    static int pageSize(Http.Req req, int def) {
        int size = req.paramInt("size", req.paramInt("pageSize", req.paramInt("page_size", def)));
        return size > 0 ? size : def;
    }

    /**
     * Pages the {@code page.items} list of an Api-shaped answer (always: the file's {@code page.size}, else 20, is
     * the default size) or the {@code items} of a Page-shaped answer (only when the request asks for a page or size).
     */
    static JsonElement applyPaging(JsonElement json, Http.Req req) {
        if (!json.isJsonObject()) {
            return json;
        }
        JsonObject root = json.getAsJsonObject();
        if (root.has("page") && root.get("page").isJsonObject()
                && root.getAsJsonObject("page").has("items") && root.getAsJsonObject("page").get("items").isJsonArray()) {
            JsonObject page = root.getAsJsonObject("page");
            int def = page.has("size") && page.get("size").isJsonPrimitive() ? page.get("size").getAsInt() : DEFAULT_PAGE_SIZE;
            root.add("page", page(page, page.getAsJsonArray("items"), pageNumber(req), pageSize(req, def)));
        } else if (root.has("items") && root.get("items").isJsonArray() && (req.param("page") != null || req.param("size") != null)) {
            JsonObject paged = page(root, root.getAsJsonArray("items"), pageNumber(req), pageSize(req, DEFAULT_PAGE_SIZE));
            for (Map.Entry<String, JsonElement> e : paged.entrySet()) {
                root.add(e.getKey(), e.getValue());
            }
        }
        return root;
    }

    /** A copy of the page object holding the slice of all items for page number (1-based) and size. */
    static JsonObject page(JsonObject template, JsonArray all, int number, int size) {
        JsonObject page = template != null ? template.deepCopy() : new JsonObject();
        int total = all.size();
        int from = Math.min(total, (number - 1) * size);
        int to = Math.min(total, from + size);
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) {
            items.add(all.get(i));
        }
        page.add("items", items);
        page.addProperty("number", number);
        page.addProperty("size", size);
        page.addProperty("offset", from);
        page.addProperty("total", total);
        page.addProperty("totalPages", (total + size - 1) / size);
        page.addProperty("numElements", items.size());
        return page;
    }

    /** An Api answer {"page": ...} holding page number of the items. */
    static JsonObject api(List<JsonObject> all, int number, int size) {
        JsonArray arr = new JsonArray();
        all.forEach(arr::add);
        JsonObject api = new JsonObject();
        api.add("page", page(null, arr, number, size));
        return api;
    }

    /***********/
    /** INDEX **/
    /***********/

    /** The programme with this id (from the data files), or a minimal {"id": id}. */
    static JsonObject program(String id) {
        index();
        JsonObject o = sPrograms.get(id);
        return o != null ? o.deepCopy() : minimal(id, "programa");
    }

    /** The video with this id (from the data files), or a minimal {"id": id}. */
    static JsonObject video(String id) {
        index();
        JsonObject o = sVideos.get(id);
        return o != null ? o.deepCopy() : minimal(id, "video");
    }

    /** The indexed programme or video with this id (a copy), or null. */
    static JsonObject indexed(boolean program, String id) {
        index();
        JsonObject o = (program ? sPrograms : sVideos).get(id);
        return o != null ? o.deepCopy() : null;
    }

    /** Copies of the indexed videos whose programRef ends in this programme id, in index order. */
    static List<JsonObject> videosOf(String programId) {
        index();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : sVideos.values()) {
            String ref = v.has("programRef") && v.get("programRef").isJsonPrimitive() ? v.get("programRef").getAsString().replaceAll("/+$", "") : "";
            if (ref.substring(ref.lastIndexOf('/') + 1).equals(programId)) {
                out.add(v.deepCopy());
            }
        }
        return out;
    }

    static boolean hasVideo(String id) {
        index();
        return sVideos.containsKey(id);
    }

    private static JsonObject minimal(String id, String contentType) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("contentType", contentType);
        return o;
    }

    /**
     * Indexes every item of every {@code page.items} list of the data files by id: a programme when its contentType
     * contains "program" or its file is {@code .../programas/<id>.json}, a video when its contentType is "video" or
     * its file is {@code .../videos/<id>.json}. The file named after the item wins over other copies.
     */
    private static synchronized void index() {
        if (sPrograms != null) {
            return;
        }
        Map<String, JsonObject> programs = new LinkedHashMap<>();
        Map<String, JsonObject> videos = new LinkedHashMap<>();
        Map<String, JsonObject> ownPrograms = new LinkedHashMap<>();
        Map<String, JsonObject> ownVideos = new LinkedHashMap<>();
        Path root = root();
        if (Files.isDirectory(root)) {
            List<Path> files = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(f -> Files.isRegularFile(f) && f.toString().endsWith(".json")).sorted().forEach(files::add);
            } catch (IOException ignored) {
            }
            for (Path f : files) {
                String dir = f.getParent() != null && f.getParent().getFileName() != null ? f.getParent().getFileName().toString() : "";
                String stem = f.getFileName().toString().replaceAll("\\.json$", "");
                Path grand = f.getParent() != null ? f.getParent().getParent() : null;
                // programas/<id>/videos.json holds a programme's videos: its copies win like videos/<id>.json.
                boolean catalogue = stem.equals("videos") && grand != null && grand.getFileName() != null
                        && grand.getFileName().toString().equals("programas");
                JsonArray items = itemsOf(f);
                if (items == null) {
                    continue;
                }
                for (JsonElement e : items) {
                    if (!e.isJsonObject() || !e.getAsJsonObject().has("id") || !e.getAsJsonObject().get("id").isJsonPrimitive()) {
                        continue;
                    }
                    JsonObject item = e.getAsJsonObject();
                    String id = item.get("id").getAsString();
                    String ct = item.has("contentType") && item.get("contentType").isJsonPrimitive() ? item.get("contentType").getAsString() : "";
                    boolean own = stem.equals(id);
                    if (ct.contains("program") || ct.isEmpty() && dir.equals("programas") && own) {
                        (own && dir.equals("programas") ? ownPrograms : programs).putIfAbsent(id, item);
                    } else if (ct.equals("video") || ct.isEmpty() && dir.equals("videos") && own) {
                        (own && dir.equals("videos") || catalogue ? ownVideos : videos).putIfAbsent(id, item);
                    }
                }
            }
        }
        programs.putAll(ownPrograms);
        videos.putAll(ownVideos);
        sPrograms = programs;
        sVideos = videos;
    }

    private static JsonArray itemsOf(Path f) {
        try {
            JsonElement json = JsonParser.parseString(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                JsonObject o = json.getAsJsonObject();
                if (o.has("page") && o.get("page").isJsonObject() && o.getAsJsonObject("page").has("items")
                        && o.getAsJsonObject("page").get("items").isJsonArray()) {
                    return o.getAsJsonObject("page").getAsJsonArray("items");
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /************/
    /** SEARCH **/
    /************/

    /**
     * {@code <buscador>/results?search=Q} answers a Search (programmes and videos whose texts hold every word of Q,
     * accents and case ignored, each with its first page and the query suffix of its next pages);
     * {@code <buscador>/results/programs?search=Q&page=N} and {@code .../results/videos?...} answer an Api page.
     */
    static Http.Resp search(Http.Req req, Matcher m) {
        String q = req.param("search");
        if (q == null) {
            return null;
        }
        index();
        String kind = m.group(2);
        List<JsonObject> programs = matching(sPrograms, q);
        List<JsonObject> videos = matching(sVideos, q);
        int size = pageSize(req, SEARCH_PAGE_SIZE);
        if (kind == null) {
            JsonObject search = new JsonObject();
            search.add("programs", searchPart(programs, "programs", req, size));
            search.add("videos", searchPart(videos, "videos", req, size));
            return Http.Resp.json(search);
        }
        return Http.Resp.json(api(kind.equals("/programs") ? programs : videos, pageNumber(req), size));
    }

    private static JsonObject searchPart(List<JsonObject> items, String kind, Http.Req req, int size) {
        JsonObject part = api(items, 1, size);
        String context = req.param("context");
        part.addProperty("query", "/results/" + kind + "?search=" + enc(req.param("search"))
                + (context != null ? "&context=" + enc(context) : "") + "&size=" + size);
        return part;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    private static List<JsonObject> matching(Map<String, JsonObject> items, String query) {
        String[] words = normalize(query).split("\\s+");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items.values()) {
            String text = normalize(texts(item));
            boolean all = true;
            for (String w : words) {
                if (!w.isEmpty() && !text.contains(w)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                out.add(item.deepCopy());
            }
        }
        return out;
    }

    static String texts(JsonObject item) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"title", "titulo", "longTitle", "shortTitle", "promoTitle", "description", "descripcion", "shortDescription", "mainTopic"}) {
            if (item.has(k) && item.get(k).isJsonPrimitive()) {
                sb.append(' ').append(item.get(k).getAsString());
            }
        }
        if (item.has("programInfo") && item.get("programInfo").isJsonObject() && item.getAsJsonObject("programInfo").has("title")) {
            sb.append(' ').append(item.getAsJsonObject("programInfo").get("title").getAsString());
        }
        return sb.toString();
    }

    static String normalize(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }
}
