/*
 * Stand-in for the game's own HTTP servers (scores, news, promo and IAP configuration, and the
 * images the news and tournament screens fetch), which are not part of this project. It listens
 * on 127.0.0.1 and becomes the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so the app's
 * plain http requests to the hosts it names arrive here as "GET http://host/path" and are answered
 * by host and path; https requests end here too and are refused. What it serves comes from
 * servers.properties beside it (which tests may change through values) and from the scores posted
 * to it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GameServers {
    /** One stored score: name, score, theme and when it was posted (ms). */
    public static class Score {
        final String name;
        final int score;
        final int theme;
        final long time;

        Score(String name, int score, int theme, long time) {
            this.name = name;
            this.score = score;
            this.theme = theme;
            this.time = time;
        }
    }

    public final Properties values = new Properties();
    public final List<Score> scores = new ArrayList<Score>();
    public final List<String> requests = new ArrayList<String>();
    private final byte[] image;
    private final HttpServer server;

    private GameServers() throws IOException {
        try (InputStream in = GameServers.class.getResourceAsStream("servers.properties")) {
            values.load(in);
        }
        try (InputStream in = GameServers.class.getResourceAsStream("placeholder.png")) {
            image = in.readAllBytes();
        }
        long now = System.currentTimeMillis();
        for (String entry : values.getProperty("scores").split(",")) {
            String[] f = entry.trim().split("`");
            scores.add(new Score(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), now - Long.parseLong(f[3]) * 3600000L));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts the servers and points the JVM's plain http at them. */
    public static GameServers start() throws IOException {
        GameServers servers = new GameServers();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servers.server.getAddress().getPort()));
        // https is not served: its requests end here too, refused, instead of leaving the machine.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(servers.server.getAddress().getPort()));
        return servers;
    }

    /** Stops answering; the JVM's plain http still goes to 127.0.0.1 and is refused there. */
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath() == null ? "" : uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        synchronized (this) {
            requests.add(host + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
        }
        if ("scores.example".equals(host) && path.endsWith("/insertscore.cfm")) {
            synchronized (this) {
                scores.add(new Score(query.get("n"), Integer.parseInt(query.get("s")), Integer.parseInt(query.get("tm")), System.currentTimeMillis()));
            }
            send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8), null);
        } else if ("scores.example".equals(host) && path.endsWith("/leaderboardth.cfm")) {
            send(exchange, 200, "text/plain", leaderboard(query.get("l")).getBytes(StandardCharsets.UTF_8), null);
        } else if (path.endsWith("/news/index_hd.aspx")) {
            String xml = "<?xml version=\"1.0\"?><news>"
                    + "<meta id=\"NewsId\" content=\"" + values.getProperty("news.id") + "\"/>"
                    + "<a id=\"NewsLink\" href=\"" + values.getProperty("news.link") + "\"/>"
                    + "<img id=\"NewsImg\" src=\"" + values.getProperty("news.image") + "\"/>"
                    + "</news>";
            send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8), null);
        } else if (path.endsWith("/promo_v7.aspx")) {
            send(exchange, 200, "text/plain", ("|djuprst|" + values.getProperty("promo") + "|djupren|").getBytes(StandardCharsets.UTF_8), null);
        } else if (path.endsWith("/iap_v2.aspx")) {
            send(exchange, 200, "text/plain", ("|djupst|" + values.getProperty("iap") + "|djupen|").getBytes(StandardCharsets.UTF_8), null);
        } else if (path.endsWith(".png")) {
            String etag = etag(image);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
                send(exchange, 304, "image/png", null, etag);
            else
                send(exchange, 200, "image/png", image, etag);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** |datastart|name`score`theme|...|dataend| with the scores of the last day (1), week (2) or all (3), best first. */
    private synchronized String leaderboard(String id) {
        long now = System.currentTimeMillis();
        long window = "1".equals(id) ? 86400000L : "2".equals(id) ? 7 * 86400000L : Long.MAX_VALUE;
        List<Score> chosen = new ArrayList<Score>();
        for (Score s : scores)
            if (now - s.time <= window)
                chosen.add(s);
        chosen.sort((a, b) -> Integer.compare(b.score, a.score));
        StringBuilder sb = new StringBuilder("|datastart|");
        for (Score s : chosen)
            sb.append(s.name).append('`').append(s.score).append('`').append(s.theme).append('|');
        return sb.append("dataend|").toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return result;
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
                sb.append(String.format("%02x", b));
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String etag) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (etag != null)
            exchange.getResponseHeaders().set("ETag", etag);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
        exchange.close();
    }
}
