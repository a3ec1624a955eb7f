// Stand-in of the app's API server for tests and the start command; not the real service.
// Shared state, request parsing and the JSON shapes used by the route files.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class Base {
    interface Handler { JsonElement handle(Req r) throws Exception; }

    record Route(String method, Pattern path, Handler handler) {}

    /** An answer other than 200: the status and the JSON body the app parses (ApiError.ErrorBody). */
    static final class Fail extends RuntimeException {
        final int code;
        final JsonObject body;
        Fail(int code, JsonObject body) { super(body.toString()); this.code = code; this.body = body; }
    }

    static final class Req {
        String method, path;
        final Map<String, List<String>> p = new LinkedHashMap<>();
        List<String> vars = new ArrayList<>();
        Headers headers;
        JsonObject json, user, token;

        String str(String k) { List<String> v = p.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
        List<String> all(String k) { return p.getOrDefault(k, List.of()); }
        String need(String k) {
            String v = str(k);
            if (v == null || v.trim().isEmpty()) throw fail(422, k, "The " + k.replace('_', ' ') + " field is required.");
            return v;
        }
        Integer intOrNull(String k) {
            String v = str(k);
            if (v == null || v.isEmpty()) return null;
            try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw fail(422, k, "The " + k + " must be an integer."); }
        }
        int num(String k, int def) { Integer v = intOrNull(k); return v == null ? def : v; }
        int v(int i) {
            try { return Integer.parseInt(vars.get(i)); } catch (NumberFormatException e) { throw fail(404, "Not found"); }
        }
    }

    static final SecureRandom RND = new SecureRandom();

    JsonObject db;
    String base;
    List<Route> routes;

    Base(JsonObject db, String base) { this.db = db; this.base = base; this.routes = new ArrayList<>(); }
    Base(Base o) { this.db = o.db; this.base = o.base; this.routes = o.routes; }

    void on(String spec, Handler h) {
        String[] mp = spec.split(" ", 2);
        routes.add(new Route(mp[0], Pattern.compile(mp[1].replace("{}", "([^/]+)")), h));
    }

    // ---- dates: the app reads "yyyy-MM-dd HH:mm:ss" as GMT+5 ----
    static String fmt(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+5"));
        return f.format(ms);
    }
    static long ms(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+5"));
        try { return f.parse(s).getTime(); } catch (ParseException e) { return -1; }
    }
    static String now() { return fmt(System.currentTimeMillis()); }
    static long ms(JsonObject o, String k) { String s = s(o, k); return s == null ? Long.MAX_VALUE : ms(s); }

    /** The data file writes times relative to the start as "@-2d", "@+30d", "@-90m", "@+1h", "@now". */
    static JsonElement resolveDates(JsonElement e, long start) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(resolveDates(en.getValue(), start));
        else if (e.isJsonArray()) { JsonArray a = e.getAsJsonArray(); for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i), start)); }
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = Pattern.compile("@(?:now|([+-]\\d+)([dhm]))").matcher(e.getAsString());
            if (m.matches()) {
                long d = m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * switch (m.group(2)) { case "d" -> 86400000L; case "h" -> 3600000L; default -> 60000L; };
                return new JsonPrimitive(fmt(start + d));
            }
        }
        return e;
    }

    // ---- JSON helpers ----
    static String s(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
    static int i(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsInt(); }
    static double d(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); }
    static boolean b(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && !e.isJsonNull() && e.getAsBoolean(); }
    static List<Integer> ints(JsonObject o, String k) {
        List<Integer> l = new ArrayList<>();
        if (o.has(k) && o.get(k).isJsonArray()) for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsInt());
        return l;
    }
    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean bo) return new JsonPrimitive(bo);
        if (v instanceof List<?> l) { JsonArray a = new JsonArray(); l.forEach(x -> a.add(json(x))); return a; }
        return new JsonPrimitive(v.toString());
    }
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], json(kv[k + 1]));
        return o;
    }
    static JsonArray list(List<? extends JsonElement> l) { JsonArray a = new JsonArray(); l.forEach(a::add); return a; }

    JsonArray arr(String table) {
        if (!db.has(table)) db.add(table, new JsonArray());
        return db.getAsJsonArray(table);
    }
    List<JsonObject> all(String table, Predicate<JsonObject> p) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : arr(table)) if (p.test(e.getAsJsonObject())) l.add(e.getAsJsonObject());
        return l;
    }
    JsonObject first(String table, Predicate<JsonObject> p) { List<JsonObject> l = all(table, p); return l.isEmpty() ? null : l.get(0); }
    JsonObject byId(String table, Object id) { return first(table, o -> String.valueOf(id).equals(s(o, "id"))); }
    JsonObject need(String table, Object id) {
        JsonObject o = byId(table, id);
        if (o == null) throw fail(404, "Not found");
        return o;
    }
    int nextId(String table) {
        int max = 0;
        for (JsonElement e : arr(table)) max = Math.max(max, i(e.getAsJsonObject(), "id"));
        return max + 1;
    }
    void remove(String table, Predicate<JsonObject> p) { arr(table).asList().removeIf(e -> p.test(e.getAsJsonObject())); }
    static String code(int digits) { StringBuilder sb = new StringBuilder(); for (int k = 0; k < digits; k++) sb.append(RND.nextInt(10)); return sb.toString(); }
    static String token() { return Long.toHexString(RND.nextLong()) + Long.toHexString(RND.nextLong()) + Long.toHexString(RND.nextLong()); }

    /** Codes and messages that a real service would send by SMS or e-mail; tests read them from state(). */
    void send(String to, String kind, String code) { arr("outbox").add(obj("to", to, "kind", kind, "code", code, "sent_at", now())); }

    // ---- envelopes and errors ----
    static JsonObject data(Object d) { return obj("data", d, "meta", new JsonObject()); }
    static JsonObject data(Object d, JsonObject meta) { return obj("data", d, "meta", meta); }
    static Fail fail(int code, String msg) { return fail(code, "default", msg); }
    static Fail fail(int code, String field, String msg) {
        JsonObject errors = new JsonObject();
        errors.add(field, json(List.of(msg)));
        return new Fail(code, obj("errors", errors, "error", msg));
    }
    static Fail fail(int code, String msg, JsonObject data) {
        Fail f = fail(code, msg);
        f.body.add("data", data);
        return f;
    }

    /** One page of items with the pagination fields the Meta model reads. */
    static JsonObject page(List<? extends JsonElement> items, Req r, int defPer) {
        int per = Math.max(1, Math.min(100, r.num("per_page", defPer)));
        int pg = Math.max(1, r.num("page", 1));
        int from = Math.min(items.size(), (pg - 1) * per), to = Math.min(items.size(), from + per);
        JsonObject pag = obj("total", items.size(), "per_page", per, "current_page", pg, "has_more_pages", to < items.size());
        return data(list(items.subList(from, to)), obj("pagination", pag));
    }

    // ---- users and access ----
    JsonObject me(Req r) {
        if (r.user == null) throw fail(401, "Unauthenticated.");
        return r.user;
    }
    void checkPin(JsonObject user, String pin) {
        String set = s(user, "pincode");
        if (set != null && !set.isEmpty() && !set.equals(pin)) throw fail(422, "pincode", "Wrong PIN code.");
    }
    boolean subscribed(JsonObject user, int serviceId) {
        if (user == null) return false;
        long t = System.currentTimeMillis();
        return first("subscriptions", x -> i(x, "user_id") == i(user, "id") && i(x, "service_id") == serviceId && ms(x, "expired_at") > t) != null;
    }
    JsonObject activeRent(JsonObject user, int movieId) {
        if (user == null) return null;
        long t = System.currentTimeMillis();
        return first("rents", x -> i(x, "user_id") == i(user, "id") && i(x, "movie_id") == movieId && (s(x, "expired_at") == null || ms(x, "expired_at") > t));
    }
    int balance(JsonObject user) { return (int) Math.round(d(user, "balance")); }
    void charge(JsonObject user, int price) {
        if (balance(user) < price) throw fail(422, "balance", "Insufficient funds: the price is " + price + " " + s(user, "balance_currency") + ", the balance is " + balance(user) + ".");
        user.addProperty("balance", balance(user) - price);
    }

    /** 401 without a user, 402 (SubscriptionRequiredError) when the content needs a purchase or a subscription. */
    void checkAccess(Req r, JsonObject item, boolean movie) {
        if (b(item, "is_free")) return;
        List<Integer> services = ints(item, movie ? "_services" : "required_services");
        if (r.user != null && services.stream().anyMatch(sid -> subscribed(r.user, sid))) return;
        if (movie && activeRent(r.user, i(item, "id")) != null) return;
        if (r.user == null) throw fail(401, "Unauthenticated.");
        String title = s(item, movie ? "title" : "name");
        JsonObject d = obj("title", title, "required_services", services);
        List<String> purchase = new ArrayList<>();
        if (movie && i(item, "tvod_price") > 0) purchase.add("tvod");
        if (movie && i(item, "est_price") > 0) purchase.add("est");
        if (!purchase.isEmpty()) {
            d.add("required_purchase", json(purchase));
            d.addProperty("price", i(item, purchase.get(0).equals("tvod") ? "tvod_price" : "est_price"));
            d.addProperty("days", i(item, "tvod_days"));
            d.addProperty("message", "Rent or buy \"" + title + "\" to watch it.");
        } else {
            JsonObject pkg = services.isEmpty() ? null : first("packages", p -> i(p, "service_id") == services.get(0));
            if (pkg != null) {
                Map.Entry<String, JsonElement> cheapest = pkg.getAsJsonObject("periods").entrySet().iterator().next();
                d.addProperty("days", Integer.parseInt(cheapest.getKey()));
                d.addProperty("price", cheapest.getValue().getAsInt());
            }
            d.addProperty("message", "A subscription is needed to watch \"" + title + "\".");
        }
        throw fail(402, s(d, "message"), d);
    }

    // ---- shapes shared by the route files ----
    static JsonObject img(int id, String name, String... sizes) {
        JsonObject o = obj("id", id);
        for (String sz : sizes) o.addProperty("url_" + sz, "/img/" + name + "-" + id + "-" + sz + ".png");
        return o;
    }
    JsonObject userOut(JsonObject u) {
        if (u == null) return null;
        return obj("id", i(u, "id"), "name", s(u, "name"), "role", s(u, "role"), "is_gold", b(u, "is_gold"), "karma", i(u, "karma"),
                "view_count", arr("progress").asList().stream().filter(p -> i(p.getAsJsonObject(), "user_id") == i(u, "id")).count(),
                "avatar", img(i(u, "id"), "avatar", "100x100", "250x250"));
    }
    JsonArray expand(JsonObject o, String key, String table) {
        JsonArray a = new JsonArray();
        for (int id : ints(o, key)) { JsonObject x = byId(table, id); if (x != null) a.add(table.equals("persons") ? personOut(x) : x); }
        return a;
    }
    JsonObject personOut(JsonObject p) {
        JsonObject o = p.deepCopy();
        int id = i(p, "id");
        for (String role : List.of("actor", "director", "scenarist", "producer"))
            o.addProperty("as_" + role + "_count", all("movies", m -> ints(m, "_" + role + "s").contains(id)).size());
        o.add("poster", img(id, "person", "100x100", "200x200", "200x300"));
        return o;
    }
    JsonObject movieOut(JsonObject m) {
        JsonObject o = m.deepCopy();
        int id = i(m, "id");
        o.add("genres", expand(m, "_genres", "genres"));
        o.add("countries", expand(m, "_countries", "countries"));
        o.add("actors", expand(m, "_actors", "persons"));
        o.add("directors", expand(m, "_directors", "persons"));
        o.add("poster", img(id, "poster", "100x100", "340x450", "680x900"));
        o.add("published_bg", obj("id", id, "url", "/img/bg-" + id + "-1280x720.png"));
        o.addProperty("file_count", all("files", f -> i(f, "movie_id") == id).size());
        o.addProperty("trailers_count", all("trailers", t -> i(t, "movie_id") == id).size());
        o.addProperty("comments_count", all("comments", c -> i(c, "movie_id") == id).size());
        o.addProperty("price", Math.max(i(m, "tvod_price"), i(m, "est_price")));
        o.addProperty("rent_days", i(m, "tvod_days"));
        List<JsonObject> rs = all("ratings", x -> i(x, "movie_id") == id);
        if (!rs.isEmpty()) {
            o.addProperty("rating_allplay", Math.round(rs.stream().mapToInt(x -> i(x, "mark")).average().orElse(0) * 10) / 10.0);
            o.addProperty("rating_count_allplay", rs.size());
        }
        return o;
    }
    JsonObject fileOut(JsonObject f, boolean withMovie) {
        JsonObject o = f.deepCopy();
        o.add("image", img(i(f, "id"), "frame", "340x192"));
        if (withMovie) o.add("movie", movieOut(need("movies", i(f, "movie_id"))));
        return o;
    }
    static Comparator<JsonObject> by(String key) { return Comparator.comparing(o -> s(o, key) == null ? "" : s(o, key)); }
}
