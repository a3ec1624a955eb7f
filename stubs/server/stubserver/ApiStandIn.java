// Stand-in of the app's API server for tests and the start command; not the real service.
// A small HTTP server on 127.0.0.1 (free port) with in-memory data loaded from stubdata.json. It answers
// the app's REST API (/api/v1/...), the Facebook device-login paths (/v2.6/device/...) and the Paycom
// cards JSON-RPC path (/api), plus the media, image and speed-test files its answers point to.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class ApiStandIn extends Base {
    private final HttpServer server;
    private final ExecutorService pool;
    private final Gson gson = new Gson();
    private final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    private ApiStandIn(HttpServer server, JsonObject db) {
        super(db, "http://127.0.0.1:" + server.getAddress().getPort());
        this.server = server;
        // a thread per request, so a client that stops reading an answer holds up no other request
        this.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t; });
        new Catalog(this);
        new Account(this);
        new Payments(this);
        server.createContext("/", this::exchange);
        server.setExecutor(pool);
    }

    /** Loads stubdata.json (class path root, else stubs/data/ under the working directory) and starts listening. */
    public static ApiStandIn start() throws IOException { return start(0); }

    /** As start(), on the given port (0: a free one). */
    public static ApiStandIn start(int port) throws IOException {
        JsonObject db;
        InputStream in = ApiStandIn.class.getResourceAsStream("/stubdata.json");
        if (in == null) in = Files.newInputStream(Path.of("stubs/data/stubdata.json"));
        try (InputStreamReader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(rd).getAsJsonObject();
        }
        resolveDates(db, System.currentTimeMillis());
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiStandIn s = new ApiStandIn(srv, db);
        srv.start();
        return s;
    }

    public String baseUrl() { return base + "/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The live data (users, tokens, subscriptions, "outbox" of sent codes, "meta" app versions ...); lock on it to change it. */
    public JsonObject state() { return db; }

    /** Every request received so far, oldest first, as "METHOD /path?query" (lock on it to iterate). */
    public List<String> requests() { return requests; }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("GET") && files(ex, path)) return;
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = path;
            r.headers = ex.getRequestHeaders();
            query(r, ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8);
            int code = 200;
            JsonElement out;
            synchronized (db) {
                try {
                    if (type.contains("json") || text.startsWith("{")) {
                        if (!text.isBlank()) {
                            JsonElement j = JsonParser.parseString(text);
                            if (!j.isJsonObject()) throw fail(400, "A JSON object is expected.");
                            r.json = j.getAsJsonObject();
                            for (Map.Entry<String, JsonElement> e : r.json.entrySet())
                                if (e.getValue().isJsonPrimitive()) r.p.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(e.getValue().getAsString());
                        }
                    } else query(r, text);
                    out = dispatch(r);
                } catch (Fail f) {
                    code = f.code;
                    out = f.body;
                } catch (JsonParseException e) {
                    code = 400;
                    out = fail(400, "Malformed JSON body.").body;
                } catch (RuntimeException e) {
                    code = 500;
                    out = fail(500, "Server error: " + e).body;
                }
                out = clean(out);
            }
            send(ex, code, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement dispatch(Req r) throws Fail {
        String auth = r.headers.getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ") && auth.length() > 7) {
            String t = auth.substring(7).trim();
            r.token = first("tokens", x -> t.equals(s(x, "api_token")) && ms(x, "api_token_expire_at") > System.currentTimeMillis());
            if (r.token != null) r.user = byId("users", i(r.token, "user_id"));
        }
        boolean pathKnown = false;
        List<Route> ordered = new ArrayList<>(routes);
        ordered.sort(Comparator.comparing(rt -> rt.path().pattern().contains("(")));
        for (Route rt : ordered) {
            Matcher m = rt.path().matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.method().equals(r.method)) continue;
            for (int g = 1; g <= m.groupCount(); g++) r.vars.add(URLDecoder.decode(m.group(g), StandardCharsets.UTF_8));
            try {
                JsonElement res = rt.handler().handle(r);
                return res == null ? data(null) : res;
            } catch (Fail f) {
                throw f;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        throw fail(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
    }

    private static void query(Req r, String q) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            r.p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** Drops the data file's internal "_" keys and makes the server's own paths absolute. */
    private JsonElement clean(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
                if (!en.getKey().startsWith("_")) o.add(en.getKey(), clean(en.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(clean(x));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().matches("/(img|media|speedtest|device|apk)/.*"))
            return json(base + e.getAsString());
        return e;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    // ---- files the JSON answers point to: media (WAV tone, WebVTT), images (PNG), APKs, speed-test bytes ----
    private boolean files(HttpExchange ex, String path) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("/media/[\\w.-]+\\.wav").matcher(path)).matches()) {
            send(ex, 200, "audio/wav", wav(path.hashCode()));
        } else if (path.matches("/media/[\\w.-]+\\.vtt")) {
            send(ex, 200, "text/vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nSubtitle\n".getBytes(StandardCharsets.UTF_8));
        } else if ((m = Pattern.compile("/img/[\\w.-]*?(?:-(\\d+)x(\\d+))?\\.png").matcher(path)).matches()) {
            int w = m.group(1) == null ? 100 : Math.min(1920, Integer.parseInt(m.group(1)));
            int h = m.group(2) == null ? 100 : Math.min(1080, Integer.parseInt(m.group(2)));
            send(ex, 200, "image/png", png(w, h, path.hashCode()));
        } else if (path.matches("/apk/[\\w.-]+\\.apk")) {
            // Seeded random bytes of a fixed length: a real APK is a ZIP archive that Android can
            // open and install, and this is not one. The same path still always gives the same
            // bytes, because java.util.Random repeats its sequence for a given seed.
            byte[] apk = new byte[200_000];
            new java.util.Random(path.hashCode()).nextBytes(apk);
            send(ex, 200, "application/vnd.android.package-archive", apk);
        } else if ((m = Pattern.compile("/speedtest/(\\d+)").matcher(path)).matches()) {
            long n = Math.min(50_000_000L, Long.parseLong(m.group(1)));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, n);
            byte[] chunk = new byte[65536];
            RND.nextBytes(chunk);
            try (OutputStream os = ex.getResponseBody()) {
                for (long left = n; left > 0; left -= chunk.length) os.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        } else return false;
        return true;
    }

    /** Two seconds of 8 kHz mono 16-bit PCM: a tone whose pitch depends on the name. */
    static byte[] wav(int seed) {
        int rate = 8000, n = rate * 2;
        double hz = 220 + Math.floorMod(seed, 440);
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n * 2);
        for (int k = 0; k < n; k++) b.putShort((short) (Math.sin(2 * Math.PI * hz * k / rate) * 8000));
        return b.array();
    }

    /** A plain PNG with a colour and a diagonal stripe derived from the name. */
    static byte[] png(int w, int h, int seed) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int c = 0x404040 | (seed & 0x7f7f7f);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, Math.abs(x - y * w / h) < Math.max(2, w / 20) ? 0xffffff : c);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    /** A QR-like square of 21x21 cells from the code's bits, as PNG (the app only shows the picture). */
    static byte[] qr(String code) throws IOException {
        int cells = 21, cell = 8;
        BufferedImage im = new BufferedImage(cells * cell, cells * cell, BufferedImage.TYPE_INT_RGB);
        // Every cell comes from one 64-bit value derived from the code's hash, with no finder
        // patterns, format bits or error correction. So, unlike a real QR code, no scanner can
        // read the code back from this picture.
        long bits = code.hashCode() * 0x9E3779B97F4A7C15L;
        for (int y = 0; y < cells; y++) for (int x = 0; x < cells; x++) {
            boolean dark = ((bits >>> ((x * 7 + y * 3) % 64)) & 1) == 1;
            for (int dy = 0; dy < cell; dy++) for (int dx = 0; dx < cell; dx++) im.setRGB(x * cell + dx, y * cell + dy, dark ? 0 : 0xffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
