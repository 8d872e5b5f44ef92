// Stand-in for the broadcaster's time, token, stream and image servers: Madrid time, ztnr tokens, DRM token, live redirects, HLS/DASH, placeholder images.
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The routes that answer with logic rather than a data file: the time endpoints, the ztnr stream token check and
 * its redirect, the DRM token, the live channel redirects and their {@code _dvr} playlists, generated HLS playlists
 * with MPEG-TS segments (live, radio, start-over, VOD), DASH manifests (VOD with three video qualities, two audio
 * languages, an audio-description track and subtitles; live), WebVTT subtitles and a solid-colour PNG for any image.
 */
final class Streams {

    static final ZoneId MADRID = ZoneId.of("Europe/Madrid");
    static final int SEGMENT_SECONDS = 4;
    private static final int LIVE_WINDOW_SEGMENTS = 6;
    private static final int DVR_WINDOW_SEGMENTS = 450;
    private static final long DEFAULT_VOD_SECONDS = 120;

    private static Map<String, String> sZtnr;

    private Streams() {
    }

    static synchronized void reload() {
        sZtnr = null;
    }

    /**********/
    /** TIME **/
    /**********/

    /** Madrid wall time as "dd-MM-yyyy HH:mm:ss", no trailing newline. */
    static Http.Resp madridTime(Http.Req req, Matcher m) {
        return Http.Resp.text("text/plain; charset=utf-8",
                ZonedDateTime.now(MADRID).format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss", Locale.ROOT)));
    }

    /** Madrid wall time as "dd-MM-yyyy kk:mm:ss" (hour 1-24), the pattern the ztnr client parses. */
    static Http.Resp ztnrTime() {
        return Http.Resp.text("text/plain; charset=utf-8",
                ZonedDateTime.now(MADRID).format(DateTimeFormatter.ofPattern("dd-MM-yyyy kk:mm:ss", Locale.ROOT)));
    }

    /**********/
    /** ZTNR **/
    /**********/

    /**
     * The ztnr strings of the app's resources (src/main/res/values*.xml, or {@code standin.res}): the endpoints, the
     * time URL format, the consumer URL formats, names and keys.
     */
    private static synchronized Map<String, String> ztnr() {
        if (sZtnr != null) {
            return sZtnr;
        }
        Map<String, String> values = new HashMap<>();
        values.put("defaultEndpoint", "https://ztnr.rtve.es/ztnr");
        values.put("fullDateTime", "%s/time");
        values.put("audioUrlConsumer", "%1$s/%2$s/");
        values.put("videoUrlConsumer", "%1$s/%2$s/");
        values.put("play_radio_consumer", "radio");
        values.put("play_television_consumer", "tv");
        Path res = Paths.get(System.getProperty("standin.res", "src/main/res/values"));
        Pattern p = Pattern.compile("<string\\s+name=\"([A-Za-z0-9_]+)\"[^>]*>(.*?)</string>", Pattern.DOTALL);
        if (Files.isDirectory(res)) {
            try (Stream<Path> files = Files.list(res)) {
                files.filter(f -> f.toString().endsWith(".xml")).sorted().forEach(f -> {
                    try {
                        Matcher m = p.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                        while (m.find()) {
                            values.put(m.group(1), unescape(m.group(2)));
                        }
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        }
        values.putIfAbsent("ztnrEndpoint", values.get("defaultEndpoint"));
        sZtnr = values;
        return values;
    }

    private static String unescape(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&").replace("\\'", "'").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * The ztnr time URL answers the Madrid time; a ztnr consumer URL ({@code <consumer format>(endpoint, name)<token>})
     * answers 302 to the stream of the asset named in the token when the token decrypts with that consumer's key to
     * {@code <id>_<language>_<millis>} with millis within a day and a half of now (the client parses the time in the
     * device's zone), else 403.
     */
    static Http.Resp ztnr(Http.Req req, Matcher m) {
        Map<String, String> z = ztnr();
        String url = "https://" + req.host + req.path;
        String httpUrl = "http://" + req.host + req.path;
        String timeUrl = String.format(Locale.ROOT, z.get("fullDateTime"), z.get("defaultEndpoint"));
        if (url.equals(timeUrl) || httpUrl.equals(timeUrl)) {
            return ztnrTime();
        }
        for (String consumer : new String[]{"radio", "television"}) {
            String name = z.get("play_" + consumer + "_consumer");
            String format = z.get(consumer.equals("radio") ? "audioUrlConsumer" : "videoUrlConsumer");
            for (String endpoint : new String[]{z.get("ztnrEndpoint"), z.get("defaultEndpoint")}) {
                String prefix;
                try {
                    prefix = String.format(Locale.ROOT, format, endpoint, name);
                } catch (Exception e) {
                    continue;
                }
                String token = null;
                if (url.startsWith(prefix)) {
                    token = url.substring(prefix.length());
                } else if (httpUrl.startsWith(prefix)) {
                    token = httpUrl.substring(prefix.length());
                }
                if (token == null || token.isEmpty()) {
                    continue;
                }
                String key = z.get("play_" + consumer + "_key");
                String plain = key != null ? decrypt(token, key) : null;
                Matcher pm = plain != null ? Pattern.compile("(.+)_([A-Za-z]+)_(\\d{10,})").matcher(plain) : null;
                if (pm == null || !pm.matches()
                        || Math.abs(Long.parseLong(pm.group(3)) - System.currentTimeMillis()) > 5L * 60_000L) {
                    return Http.Resp.error(403, "Invalid ztnr token");
                }
                String id = pm.group(1);
                return Http.Resp.redirect(302, "https://" + req.host
                        + (consumer.equals("radio") ? "/radio/" : "/vod/") + id + ".m3u8");
            }
        }
        return null;
    }

    /**
     * Blowfish with the key string's UTF-8 bytes, ECB with PKCS5 padding (also tried: CBC with a zero IV, no
     * padding), the cipher text in hex or (URL-safe) Base64.
     */
    static String decrypt(String token, String key) {
        String t = token;
        java.util.List<byte[]> candidates = new java.util.ArrayList<>();
        if (t.matches("([0-9a-fA-F]{2})+")) {
            candidates.add(Ts.hex(t));
        }
        for (Base64.Decoder d : new Base64.Decoder[]{Base64.getUrlDecoder(), Base64.getDecoder(), Base64.getMimeDecoder()}) {
            try {
                candidates.add(d.decode(t));
            } catch (Exception ignored) {
            }
        }
        SecretKeySpec spec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish");
        for (byte[] c : candidates) {
            for (String transformation : new String[]{"Blowfish/ECB/PKCS5Padding", "Blowfish/CBC/PKCS5Padding", "Blowfish/ECB/NoPadding"}) {
                try {
                    Cipher cipher = Cipher.getInstance(transformation, "SunJCE");
                    if (transformation.contains("CBC")) {
                        cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(new byte[8]));
                    } else {
                        cipher.init(Cipher.DECRYPT_MODE, spec);
                    }
                    String plain = new String(cipher.doFinal(c), StandardCharsets.UTF_8).replaceAll("[\\x00-\\x1f]+$", "");
                    if (plain.matches("[\\x20-\\x7e]+")) {
                        return plain;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /*********/
    /** DRM **/
    /*********/

    /** The DRM token of a video: its Widevine licence URL (this server answers no licence). */
    static Http.Resp drmToken(Http.Req req, Matcher m) {
        JsonObject o = new JsonObject();
        o.addProperty("widevineURL", "https://" + req.host + "/api/widevine/" + m.group(1));
        o.addProperty("token", "standin-" + m.group(1));
        return Http.Resp.json(o);
    }

    static Http.Resp licence(Http.Req req, Matcher m) {
        // Every licence request gets 403 here, whatever its body, unlike a real Widevine licence
        // server, which answers a licence to a valid request; content that needs a licence cannot
        // be decrypted against this stub.
        return Http.Resp.error(403, "No licence from the stand-in");
    }

    /*************/
    /** STREAMS **/
    /*************/

    /**
     * {@code /ztnr/<id>.m3u8|.mpd} (and {@code /ztnr/tv/<id>.mpd}): on a live host a 302 to the channel's
     * {@code /live/<id>.m3u8|.mpd}; else the VOD DASH manifest, or 403 for a video whose data says
     * {@code "rightsRestricted": true} (a stand-in mark, not read by the app). A {@code tvtoken} parameter must hold a
     * valid token.
     */
    static Http.Resp ztnrManifest(Http.Req req, Matcher m) {
        String tvtoken = req.param("tvtoken");
        if (tvtoken != null && !Users.validTvToken(tvtoken)) {
            return Http.Resp.error(403, "Invalid tvtoken");
        }
        String id = m.group(1);
        String ext = m.group(2);
        boolean liveHost = req.host.startsWith("stream.") || ext.equals("m3u8");
        if (liveHost) {
            return Http.Resp.redirect(302, "https://" + req.host + "/live/" + id + "." + ext);
        }
        JsonObject video = Data.video(id);
        if (video.has("rightsRestricted") && video.get("rightsRestricted").getAsBoolean()) {
            return Http.Resp.error(403, "Not available by broadcast rights");
        }
        return vodMpd(id);
    }

    /** {@code /live|radio|vod|startover/<name>[_dvr].m3u8}: a generated HLS media playlist. */
    static Http.Resp hlsPlaylist(Http.Req req, Matcher m) {
        String kind = m.group(1);
        String name = m.group(2);
        boolean dvr = m.group(3) != null;
        long now = System.currentTimeMillis() / 1000L;
        long last = now / SEGMENT_SECONDS - 1;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
        long first;
        boolean end = false;
        switch (kind) {
            case "vod":
                first = 0;
                last = vodSeconds(name) / SEGMENT_SECONDS - 1;
                sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
                end = true;
                break;
            case "startover":
                first = last - 1800 / SEGMENT_SECONDS;
                sb.append("#EXT-X-PLAYLIST-TYPE:EVENT\n");
                break;
            default:
                first = last - (dvr ? DVR_WINDOW_SEGMENTS : LIVE_WINDOW_SEGMENTS) + 1;
                break;
        }
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        if (!kind.equals("vod")) {
            sb.append("#EXT-X-PROGRAM-DATE-TIME:")
                    .append(DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(first * SEGMENT_SECONDS))).append('\n');
        }
        for (long seq = first; seq <= last; seq++) {
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\n").append(name).append('/').append(seq).append(".ts\n");
        }
        if (end) {
            sb.append("#EXT-X-ENDLIST\n");
        }
        return Http.Resp.text("application/vnd.apple.mpegurl", sb.toString());
    }

    /** {@code /live|radio|vod|startover/<name>/<seq>.ts}: the segment (audio only for radio). */
    static Http.Resp tsSegment(Http.Req req, Matcher m) {
        long seq = Long.parseLong(m.group(3));
        return Http.Resp.bytes("video/mp2t", Ts.segment(seq * SEGMENT_SECONDS, SEGMENT_SECONDS, !m.group(1).equals("radio")));
    }

    /** {@code /live/<id>[_dvr].mpd} and {@code /startover/<name>.mpd}: a dynamic DASH manifest. */
    static Http.Resp liveMpd(Http.Req req, Matcher m) {
        boolean dvr = m.group(3) != null || m.group(1).equals("startover");
        String mpd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" type=\"dynamic\""
                + " availabilityStartTime=\"1970-01-01T00:00:00Z\" publishTime=\"" + DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(System.currentTimeMillis() / 1000L)) + "\""
                + " minimumUpdatePeriod=\"PT30S\" timeShiftBufferDepth=\"" + (dvr ? "PT30M" : "PT1M") + "\""
                + " suggestedPresentationDelay=\"PT10S\" minBufferTime=\"PT2S\">\n"
                + " <Period id=\"0\" start=\"PT0S\">\n"
                + videoSet(m.group(2))
                + audioSet(2, "es", "a_es", null, m.group(2))
                + audioSet(3, "en", "a_en", null, m.group(2))
                + " </Period>\n</MPD>\n";
        return Http.Resp.text("application/dash+xml", mpd);
    }

    /** The VOD manifest of a video: as long as its data's duration (ms), else two minutes. */
    static Http.Resp vodMpd(String id) {
        long seconds = vodSeconds(id);
        String mpd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT" + seconds + "S\" minBufferTime=\"PT2S\">\n"
                + " <Period id=\"0\" start=\"PT0S\">\n"
                + videoSet(id)
                + audioSet(2, "es", "a_es", null, id)
                + audioSet(3, "en", "a_en", null, id)
                + audioSet(4, "es", "ad1", "<Accessibility schemeIdUri=\"urn:tva:metadata:cs:AudioPurposeCS:2007\" value=\"1\"/>", id)
                + "  <AdaptationSet id=\"5\" contentType=\"text\" mimeType=\"text/vtt\" lang=\"es\">\n"
                + "   <Role schemeIdUri=\"urn:mpeg:dash:role:2011\" value=\"subtitle\"/>\n"
                + "   <Representation id=\"sub_es\" bandwidth=\"256\"><BaseURL>" + id + "/sub_es.vtt</BaseURL></Representation>\n"
                + "  </AdaptationSet>\n"
                + " </Period>\n</MPD>\n";
        return Http.Resp.text("application/dash+xml", mpd);
    }

    private static String videoSet(String id) {
        return "  <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\" startWithSAP=\"1\">\n"
                + "   <SegmentTemplate timescale=\"1000\" duration=\"" + SEGMENT_SECONDS * 1000 + "\" startNumber=\"1\""
                + " initialization=\"" + id + "/$RepresentationID$/init.mp4\" media=\"" + id + "/$RepresentationID$/$Number$.m4s\"/>\n"
                + "   <Representation id=\"v360\" codecs=\"avc1.4d401e\" bandwidth=\"800000\" width=\"640\" height=\"360\" frameRate=\"25\"/>\n"
                + "   <Representation id=\"v720\" codecs=\"avc1.4d401f\" bandwidth=\"2500000\" width=\"1280\" height=\"720\" frameRate=\"25\"/>\n"
                + "   <Representation id=\"v1080\" codecs=\"avc1.640028\" bandwidth=\"5000000\" width=\"1920\" height=\"1080\" frameRate=\"25\"/>\n"
                + "  </AdaptationSet>\n";
    }

    private static String audioSet(int setId, String lang, String repId, String extra, String id) {
        return "  <AdaptationSet id=\"" + setId + "\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"" + lang + "\" segmentAlignment=\"true\" startWithSAP=\"1\">\n"
                + (extra != null ? "   " + extra + "\n" : "")
                + "   <Role schemeIdUri=\"urn:mpeg:dash:role:2011\" value=\"" + (extra != null ? "alternate" : "main") + "\"/>\n"
                + "   <SegmentTemplate timescale=\"1000\" duration=\"" + SEGMENT_SECONDS * 1000 + "\" startNumber=\"1\""
                + " initialization=\"" + id + "/$RepresentationID$/init.mp4\" media=\"" + id + "/$RepresentationID$/$Number$.m4s\"/>\n"
                + "   <Representation id=\"" + repId + "\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\">\n"
                + "    <AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>\n"
                + "   </Representation>\n"
                + "  </AdaptationSet>\n";
    }

    private static long vodSeconds(String id) {
        JsonObject video = Data.video(id);
        try {
            long ms = video.get("duration").getAsLong();
            return Math.max(SEGMENT_SECONDS, ms / 1000L);
        } catch (Exception e) {
            return DEFAULT_VOD_SECONDS;
        }
    }

    /** Any {@code .vtt}: a few cues. */
    static Http.Resp vtt(Http.Req req, Matcher m) {
        StringBuilder sb = new StringBuilder("WEBVTT\n\n");
        // The same ten numbered cues come back for any .vtt path, whatever the video or language
        // it names, so subtitle text here never matches real dialogue or timing.
        for (int i = 0; i < 10; i++) {
            sb.append(String.format(Locale.ROOT, "00:00:%02d.000 --> 00:00:%02d.500\nSubtítulo %d\n\n", i * 5 + 1, i * 5 + 4, i + 1));
        }
        return Http.Resp.text("text/vtt; charset=utf-8", sb.toString());
    }

    /************/
    /** IMAGES **/
    /************/

    private static final Map<String, byte[]> IMAGES = new java.util.LinkedHashMap<String, byte[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 64;
        }
    };

    /** A solid-colour PNG of the w x h the query asks (capped), coloured after the path. */
    static Http.Resp image(Http.Req req, Matcher m) {
        boolean sprite = req.path.contains("/thumbnailer/");
        int w = clamp(req.paramInt("w", sprite ? 1600 : 320), 1, 1920);
        int h = clamp(req.paramInt("h", sprite ? 900 : (req.param("w") != null ? w * 9 / 16 : 180)), 1, 1920);
        // No real picture is served: the colour comes only from a hash of host and path, so each
        // image URL gets its own flat colour at the requested size.
        int hash = (req.host + req.path).hashCode();
        int rgb = 0x404040 | (hash & 0x7F7F7F);
        String key = w + "x" + h + "#" + rgb;
        byte[] png;
        synchronized (IMAGES) {
            png = IMAGES.get(key);
            if (png == null) {
                png = png(w, h, rgb);
                IMAGES.put(key, png);
            }
        }
        return Http.Resp.bytes("image/png", png);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static byte[] png(int w, int h, int rgb) {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int y = 0; y < h; y++) {
            deflater.setInput(row);
            while (!deflater.needsInput()) {
                int n = deflater.deflate(buf);
                idat.write(buf, 0, n);
            }
        }
        deflater.finish();
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            idat.write(buf, 0, n);
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
