// Stand-in for the provider's server and panel: player_api.php, media, artwork and panel.php on
// 127.0.0.1, serving the account and catalogue of provider.json beside this file.
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderServer {
    static HttpServer server;
    static JSONObject data;
    /** Requests served, by player_api action ("" for none) or path. */
    public static final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Provider server on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/provider/provider.json").toPath()), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ProviderServer::serve);
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "provider-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Stops serving, so nothing answers until the next start. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(body, "UTF-8")));
            String[] parts = path.split("/");
            // Media answers, for /kind/user/password/id paths with this account's credentials, are
            // silent WAV audio as long as the catalogue item, where a real provider streams the
            // item itself.
            if (path.equals("/player_api.php")) reply(exchange, 200, api(params).getBytes("UTF-8"));
            else if (path.equals("/panel.php")) reply(exchange, 200, panel(params.get("json")).getBytes("ISO-8859-1"));
            else if (path.startsWith("/art/")) { count(path); reply(exchange, 200, png(path)); }
            else if (parts.length == 5 && parts[2].equals(user("username")) && parts[3].equals(user("password")))
                reply(exchange, 200, wav(length(parts[1], parts[4].replaceAll("\\..*", ""))));
            else reply(exchange, 404, new byte[0]);
        } catch (Exception failure) {
            try { reply(exchange, 500, new byte[0]); } catch (Exception ignored) {}
        }
    }

    static void count(String key) { hits.merge(key, 1, Integer::sum); }

    static String user(String field) throws Exception { return data.getJSONObject("user").getString(field); }

    static boolean known(String username, String password) throws Exception {
        return user("username").equals(username) && user("password").equals(password);
    }

    static String api(Map<String, String> params) throws Exception {
        String action = params.getOrDefault("action", "");
        count(action);
        if (!known(params.get("username"), params.get("password")))
            return new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString();
        if (action.isEmpty()) {
            return new JSONObject().put("user_info", new JSONObject().put("auth", 1).put("status", "Active")
                    .put("username", user("username")).put("exp_date", data.getJSONObject("user").opt("exp_date"))).toString();
        }
        if (action.equals("get_series_info")) {
            JSONObject info = data.getJSONObject("series_info").optJSONObject(params.get("series_id"));
            return info == null ? "{}" : info.toString();
        }
        JSONArray rows = data.optJSONArray(action.replace("get_", ""));
        if (rows == null) return "[]";
        if (!params.containsKey("category_id")) return rows.toString();
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).optString("category_id").equals(params.get("category_id"))) filtered.put(rows.get(i));
        return filtered.toString();
    }

    /** Answers a request sealed with the panel key, sealed the same way. */
    static String panel(String sealed) throws Exception {
        String key = data.getString("panel_key");
        JSONObject request = new JSONObject(xor(sealed, key));
        String mode = request.optString("mode");
        count("panel:" + mode);
        String answer;
        if (mode.equals("login")) {
            answer = known(request.optString("username"), request.optString("password"))
                    ? new JSONObject().put("status", 100).put("username", request.optString("username"))
                    .put("password", request.optString("password")).put("token", "token-" + request.optString("username")).toString()
                    : new JSONObject().put("status", 0).toString();
        } else answer = String.valueOf(data.getJSONObject("panel").optJSONArray(mode));
        return xor(answer, key);
    }

    static String xor(String text, String key) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) out.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        return out.toString();
    }

    static Map<String, String> form(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return values;
    }

    /** The length in seconds of a catalogue item, 5 when it names none. */
    static int length(String kind, String id) throws Exception {
        JSONArray rows = kind.equals("live") ? data.getJSONArray("live_streams") : data.getJSONArray("vod_streams");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).optString("stream_id").equals(id)) return rows.getJSONObject(i).optInt("length", 5);
        for (java.util.Iterator<String> series = data.getJSONObject("series_info").keys(); series.hasNext(); ) {
            JSONObject seasons = data.getJSONObject("series_info").getJSONObject(series.next()).getJSONObject("episodes");
            for (java.util.Iterator<String> season = seasons.keys(); season.hasNext(); ) {
                JSONArray episodes = seasons.getJSONArray(season.next());
                for (int i = 0; i < episodes.length(); i++)
                    if (episodes.getJSONObject(i).optString("id").equals(id)) return episodes.getJSONObject(i).optInt("length", 5);
            }
        }
        return 5;
    }

    /** A mono 8 kHz A-law WAV (format tag 6) of silence. */
    static byte[] wav(int seconds) {
        int size = seconds * 8000;
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + size).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(size);
        while (out.hasRemaining()) out.put((byte) 0xD5);
        return out.array();
    }

    /** A small PNG in one colour taken from the path. */
    static byte[] png(String path) throws Exception {
        // Artwork is a 32×32 square of one colour derived from the path, not the image the path
        // names.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        exchange.close();
    }
}
