package com.jalmevik.tube.player.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's online music service and its ads config server: one HTTP server on
 * 127.0.0.1 whose every answer is computed from stubs/catalogue.tsv (read from the working
 * directory). R.string.api_base_url and R.string.ads_config_url point at port 18080.
 * <pre>
 * GET /tracks?q=TEXT&amp;offset=N&amp;limit=N      songs whose title or artist contains TEXT
 * GET /tracks?genre=GENRE&amp;offset=N&amp;limit=N songs of the genre
 * GET /suggestions?q=TEXT                  up to 10 titles and artists containing TEXT
 * GET /top_hits                            the 10 most played: imageUrl, songName, artist
 * GET /tracks/ID/stream                    the song's audio, a one second WAV tone
 * GET /tracks/ID/artwork                   the song's artwork, an 8x8 BMP
 * GET /app_config/ads_config.txt           {"package": provider}
 * </pre>
 * Songs are JSON objects with the field names of entity.Song.
 */
public class MusicServiceStub {

    public static void main(String[] args) throws IOException {
        start(18080);
    }

    /**
     * Starts serving on a background thread; stop it with {@code stop(0)}.
     */
    public static HttpServer start(int port) throws IOException {
        List<String[]> tracks = new ArrayList<>();
        StringBuilder ads = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs", "catalogue.tsv"), StandardCharsets.UTF_8)) {
            String[] cols = line.split("\t");
            if (line.startsWith("#")) {
                continue;
            }
            if (cols[0].equals("ads")) {
                ads.append(ads.length() == 0 ? "{" : ",").append(str(cols[1])).append(':').append(cols[2]);
            } else {
                tracks.add(cols);
            }
        }
        String adsConfig = ads.append('}').toString();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, tracks, adsConfig));
        server.start();
        return server;
    }

    // Track columns: 0 id, 1 title, 2 artist, 3 genre, 4 duration ms, 5 play count
    private static void answer(HttpExchange exchange, List<String[]> tracks, String adsConfig) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/tracks/";
        String type = "application/json; charset=utf-8";
        String json = null;
        byte[] body = null;

        if (path.equals("/tracks")) {
            String text = query.get("q");
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
            List<String> page = new ArrayList<>();
            int matched = 0;
            for (String[] t : tracks) {
                boolean match = text != null ? contains(t[1], text) || contains(t[2], text) : t[3].equalsIgnoreCase(query.get("genre"));
                if (match && matched++ >= offset && page.size() < limit) {
                    page.add("{\"id\":" + t[0] + ",\"title\":" + str(t[1]) + ",\"username\":" + str(t[2])
                            + ",\"duration\":" + t[4] + ",\"artwork_url\":" + str(base + t[0] + "/artwork")
                            + ",\"playbackCount\":" + t[5] + ",\"streamingUrl\":" + str(base + t[0] + "/stream") + "}");
                }
            }
            json = "[" + String.join(",", page) + "]";
        } else if (path.equals("/suggestions")) {
            Set<String> found = new LinkedHashSet<>();
            for (String[] t : tracks) {
                for (int col = 1; col <= 2; col++) {
                    if (found.size() < 10 && contains(t[col], query.get("q"))) {
                        found.add(str(t[col]));
                    }
                }
            }
            json = "[" + String.join(",", found) + "]";
        } else if (path.equals("/top_hits")) {
            List<String[]> sorted = new ArrayList<>(tracks);
            sorted.sort((a, b) -> Integer.parseInt(b[5]) - Integer.parseInt(a[5]));
            List<String> hits = new ArrayList<>();
            for (String[] t : sorted.subList(0, Math.min(10, sorted.size()))) {
                hits.add("{\"imageUrl\":" + str(base + t[0] + "/artwork") + ",\"songName\":" + str(t[1])
                        + ",\"artist\":" + str(t[2]) + "}");
            }
            json = "[" + String.join(",", hits) + "]";
        } else if (path.equals("/app_config/ads_config.txt")) {
            type = "text/plain; charset=utf-8";
            json = adsConfig;
        } else if (path.matches("/tracks/\\d+/(stream|artwork)")) {
            String[] parts = path.split("/");
            for (String[] t : tracks) {
                if (t[0].equals(parts[2]) && parts[3].equals("stream")) {
                    type = "audio/wav";
                    body = wav(Integer.parseInt(t[0]));
                } else if (t[0].equals(parts[2])) {
                    type = "image/bmp";
                    body = bmp(t[1].hashCode());
                }
            }
        }

        int status = 200;
        if (json != null) {
            body = json.getBytes(StandardCharsets.UTF_8);
        } else if (body == null) {
            status = 404;
            type = "text/plain";
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean contains(String value, String text) {
        return value.toLowerCase().contains(text.toLowerCase());
    }

    private static String str(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // One second of 8 kHz 8-bit mono PCM: a tone whose pitch follows the track id
    private static byte[] wav(int id) {
        int samples = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * (200 + 20 * id) * i / 8000)));
        }
        return b.array();
    }

    // An 8x8 24-bit bitmap in one colour
    private static byte[] bmp(int colour) {
        ByteBuffer b = ByteBuffer.allocate(54 + 192).order(ByteOrder.LITTLE_ENDIAN);
        b.put("BM".getBytes()).putInt(54 + 192).putInt(0).putInt(54)
                .putInt(40).putInt(8).putInt(8).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(192).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int i = 0; i < 64; i++) {
            b.put((byte) colour).put((byte) (colour >> 8)).put((byte) (colour >> 16));
        }
        return b.array();
    }
}
