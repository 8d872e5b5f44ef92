// Stand-in for the broadcaster's servers: the request, response and route types of the local HTTPS server.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plain types the routes work with: a parsed request, a response and a route of the table.
 */
final class Http {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private Http() {
    }

    /*************/
    /** REQUEST **/
    /*************/

    static final class Req {
        final String method;
        final String host;
        final String path;
        final String rawQuery;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final byte[] body;

        Req(String method, String host, String path, String rawQuery, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.rawQuery = rawQuery;
            this.headers.putAll(headers);
            this.body = body != null ? body : new byte[0];
            if (rawQuery != null && !rawQuery.isEmpty()) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
        }

        /** First value of a query parameter, or null. */
        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** All values of a query parameter (also comma-separated ones), never null. */
        List<String> paramList(String name) {
            List<String> out = new ArrayList<>();
            for (String v : params.getOrDefault(name, Collections.emptyList())) {
                for (String part : v.split(",")) {
                    if (!part.trim().isEmpty()) {
                        out.add(part.trim());
                    }
                }
            }
            return out;
        }

        int paramInt(String name, int def) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        String header(String name) {
            return headers.get(name);
        }

        /** The body as a JSON object, or an empty one. */
        JsonObject bodyJson() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }

        String target() {
            return path + (rawQuery != null ? "?" + rawQuery : "");
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }
    }

    /**************/
    /** RESPONSE **/
    /**************/

    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body != null ? body : new byte[0];
        }

        static Resp json(int status, Object value) {
            String text = value instanceof String ? (String) value : GSON.toJson(value);
            return new Resp(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Resp json(Object value) {
            return json(200, value);
        }

        static Resp text(String contentType, String text) {
            return new Resp(200, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Resp bytes(String contentType, byte[] data) {
            return new Resp(200, contentType, data);
        }

        static Resp redirect(int status, String location) {
            Resp r = new Resp(status, "text/plain; charset=utf-8", ("Moved to " + location).getBytes(StandardCharsets.UTF_8));
            r.headers.put("Location", location);
            return r;
        }

        static Resp error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("status", status);
            o.addProperty("error", message);
            return json(status, o);
        }
    }

    /***********/
    /** ROUTE **/
    /***********/

    interface Handler {
        /** The response, or null to let the next route of the table try. */
        Resp handle(Req req, Matcher m) throws Exception;
    }

    static final class Route {
        final String method;
        final Pattern host;
        final Pattern path;
        final Handler handler;

        /** method null = any; hostRegex null = any host; the path regex must match the whole path. */
        Route(String method, String hostRegex, String pathRegex, Handler handler) {
            this.method = method;
            this.host = hostRegex == null ? null : Pattern.compile(hostRegex);
            this.path = Pattern.compile(pathRegex);
            this.handler = handler;
        }

        Resp tryHandle(Req req) throws Exception {
            if (method != null && !method.equalsIgnoreCase(req.method)) {
                return null;
            }
            if (host != null && !host.matcher(req.host).matches()) {
                return null;
            }
            Matcher m = path.matcher(req.path);
            return m.matches() ? handler.handle(req, m) : null;
        }
    }
}
