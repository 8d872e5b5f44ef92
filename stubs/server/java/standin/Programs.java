// Stand-in for the content API's programme lists: a programme's videos by type, a season's videos, the search in a programme, and items by id.
package standin;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Answers from the item index of {@link Data} (a programme's videos are the indexed videos whose programRef ends in its
 * id, as kept in {@code programas/<id>/videos.json}), each list filtered, sorted by {@code sort}
 * ({@code multimedia_date_emission,asc|desc}: by dateOfEmission) and paged by {@code page}/{@code size}:
 * <ul>
 * <li>{@code /api/programas/<id>/videos.json?type=..&type=..}: the videos of those type ids (all without type);</li>
 * <li>{@code /api/programas/<id>/temporadas/<seasonId>/videos.json}: the videos whose temporadaId is the season;</li>
 * <li>{@code /api/programas/<id>/search?search=&dateFrom=&dateTo=&episode=}: every word of search ('*' ignored) in
 * the video's texts, dateOfEmission within [dateFrom, dateTo] (epoch ms), episode number;</li>
 * <li>{@code /api/programas/<id>.json}, {@code /api/videos/<id>.json} with no data file: the indexed item.</li>
 * </ul>
 */
final class Programs {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private static final ZoneId MADRID = ZoneId.of("Europe/Madrid");

    private Programs() {
    }

    static Http.Resp videos(Http.Req req, Matcher m) {
        List<String> types = req.paramList("type");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : Data.videosOf(m.group(1))) {
            if (types.isEmpty() || types.contains(typeId(v))) {
                out.add(v);
            }
        }
        return page(out, req);
    }

    static Http.Resp seasonVideos(Http.Req req, Matcher m) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : Data.videosOf(m.group(1))) {
            if (m.group(2).equals(Users.str(v, "temporadaId"))) {
                out.add(v);
            }
        }
        return page(out, req);
    }

    static Http.Resp search(Http.Req req, Matcher m) {
        String text = req.param("search");
        String[] words = text == null ? new String[0] : Data.normalize(text.replace("*", " ")).split("\\s+");
        long from = Long.parseLong(req.param("dateFrom") != null ? req.param("dateFrom") : String.valueOf(Long.MIN_VALUE));
        long to = Long.parseLong(req.param("dateTo") != null ? req.param("dateTo") : String.valueOf(Long.MAX_VALUE));
        String episode = req.param("episode");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : Data.videosOf(m.group(1))) {
            String texts = Data.normalize(Data.texts(v));
            boolean ok = episode == null || episode.trim().equals(Users.str(v, "episode"));
            for (String w : words) {
                ok &= texts.contains(w);
            }
            long date = millis(v);
            ok &= (req.param("dateFrom") == null && req.param("dateTo") == null) || date >= from && date <= to;
            if (ok) {
                out.add(v);
            }
        }
        return page(out, req);
    }

    /** The indexed programme or video of a content API path without a data file, else null (the next route). */
    static Http.Resp item(Http.Req req, Matcher m) {
        JsonObject o = Data.indexed(m.group(1).equals("programas"), m.group(2));
        if (o == null) {
            return null;
        }
        List<JsonObject> items = new ArrayList<>();
        items.add(o);
        return Http.Resp.json(Data.api(items, 1, 1));
    }

    private static Http.Resp page(List<JsonObject> videos, Http.Req req) {
        String sort = req.param("sort");
        if (sort != null && sort.startsWith("multimedia_date_emission")) {
            Comparator<JsonObject> byDate = Comparator.comparingLong(Programs::millis);
            videos.sort(sort.toLowerCase().endsWith(",desc") ? byDate.reversed() : byDate);
        }
        return Http.Resp.json(Data.api(videos, Data.pageNumber(req), Data.pageSize(req, Data.DEFAULT_PAGE_SIZE)));
    }

    private static String typeId(JsonObject v) {
        return v.has("type") && v.get("type").isJsonObject() ? Users.str(v.getAsJsonObject("type"), "id") : null;
    }

    private static long millis(JsonObject v) {
        try {
            return LocalDateTime.parse(Users.str(v, "dateOfEmission"), DATE).atZone(MADRID).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }
}
