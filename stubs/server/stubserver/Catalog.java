// Stand-in of the app's API server for tests and the start command; not the real service.
// Catalogue and playback: sections, categories, movies (filter, sort, page, search), persons, files,
// collections, seasons, trailers, play URLs, progress, IPTV channels with EPG, go events, radio, region, stats.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Serves the catalogue, playback and live-TV routes from the shared in-memory JSON database that
 * Base holds, with every handler registered in the constructor and shaping rows through helpers
 * such as movieOut, fileOut and channelOut. Movie lists pass through movies(), which filters on
 * query parameters and the optional profile's max_age, then sorts on the requested key, by default
 * "_added" descending, comparing numbers as zero-padded strings and breaking ties by id. A movie's
 * files are ordered by season times 1000 plus episode plus position, and that order sets the first
 * file, the next file and the previous file for the continue and play routes. Progress rows, one
 * per user and file, are written by the played route and read by the progresses, continue and
 * view-history routes. EPG programmes are laid out day by day from each channel's daily
 * "_schedule" at a five-hour offset from UTC, and archive playback only accepts start times from
 * the last three days.
 */
final class Catalog extends Base {
    private static final long DAY = 86_400_000L, TZ = 5 * 3_600_000L;

    Catalog(Base b) {
        super(b);
        on("GET /api/v1/sections", r -> {
            List<JsonObject> l = all("sections", x -> s(x, "_needs") == null || "1".equals(r.str(s(x, "_needs"))));
            return data(list(l), db.getAsJsonObject("meta"));
        });
        on("GET /api/v1/categories", r -> data(arr("categories")));
        on("GET /api/v1/genres", r -> data(items("genres")));
        on("GET /api/v1/countries", r -> data(items("countries")));
        on("GET /api/v1/years", r -> {
            TreeSet<Integer> ys = new TreeSet<>(Comparator.reverseOrder());
            all("movies", m -> true).forEach(m -> ys.add(i(m, "year")));
            JsonArray a = new JsonArray();
            ys.forEach(y -> a.add(obj("id", y, "name", String.valueOf(y))));
            return data(a);
        });
        on("GET /api/v1/featured", r -> data(list(movies(r, m -> b(m, "_featured")))));
        on("GET /api/v1/movies", r -> page(movies(r, m -> true), r, 20));
        on("GET /api/v1/movie/{}", r -> data(movieOut(need("movies", r.v(0)))));
        on("GET /api/v1/movie/related/{}", r -> {
            JsonObject m = need("movies", r.v(0));
            List<Integer> g = ints(m, "_genres");
            List<JsonObject> l = movies(r, x -> i(x, "id") != i(m, "id") && ints(x, "_genres").stream().anyMatch(g::contains));
            l.sort(Comparator.comparingLong((JsonObject x) -> -ints(x, "_genres").stream().filter(g::contains).count()));
            return page(l, r, 20);
        });
        on("GET /api/v1/movie/trailers/{}", r -> {
            JsonObject m = need("movies", r.v(0));
            JsonArray a = new JsonArray();
            for (JsonObject t : all("trailers", t -> i(t, "movie_id") == i(m, "id")))
                a.add(obj("id", i(t, "id"), "duration", i(t, "duration"), "image", obj("url_380x214", "/img/trailer-" + i(t, "id") + "-380x214.png"), "movie", movieOut(m)));
            return data(a);
        });
        on("GET /api/v1/movie/creators/{}", r -> {
            JsonObject m = need("movies", r.v(0));
            return data(obj("actors", expand(m, "_actors", "persons"), "directors", expand(m, "_directors", "persons"),
                    "producers", expand(m, "_producers", "persons"), "scenarists", expand(m, "_scenarists", "persons")));
        });
        // ---- cinema sessions: today's and later shows of a movie, each with its hall and cinema ----
        on("GET /api/v1/cinema/sessions/{}", r -> {
            int mid = i(need("movies", r.v(0)), "id");
            List<JsonObject> l = all("cinema_sessions", x -> i(x, "movie_id") == mid && ms(x, "show_at") >= today());
            l.sort(by("show_at"));
            JsonArray a = new JsonArray();
            l.forEach(x -> a.add(sessionOut(x)));
            return data(a, obj("movie", movieOut(need("movies", mid))));
        });
        // ---- collections: named lists of movies ----
        on("GET /api/v1/collections", r -> page(all("collections", x -> true), r, 20));
        on("GET /api/v1/collection/movies/{}", r -> {
            List<Integer> ids = ints(need("collections", r.v(0)), "_movies");
            return page(movies(r, m -> ids.contains(i(m, "id"))), r, 20);
        });
        on("GET /api/v1/persons", r -> page(persons(r.str("search")), r, 20));
        on("GET /api/v1/person/{}", r -> data(personOut(need("persons", r.v(0)))));
        on("GET /api/v1/person/movies/{}", r -> {
            int id = i(need("persons", r.v(0)), "id");
            String role = r.need("role");
            if (!List.of("actor", "director", "producer", "scenarist").contains(role)) throw fail(422, "role", "Unknown role.");
            return page(movies(r, m -> ints(m, "_" + role + "s").contains(id)), r, 30);
        });
        on("GET /api/v1/search", r -> {
            String term = r.need("term"), section = r.str("section");
            JsonObject res = new JsonObject();
            if (section == null || section.equals("movies")) { r.p.put("search", List.of(term)); res.add("movies", page(movies(r, m -> true), r, 20)); }
            if (section == null || section.equals("persons")) res.add("persons", page(persons(term), r, 20));
            return data(res);
        });

        // ---- files, seasons, play URLs ----
        on("GET /api/v1/files/{}", r -> {
            int mid = i(need("movies", r.v(0)), "id");
            List<JsonObject> l = all("files", f -> i(f, "movie_id") == mid);
            for (String f : r.all("filter[]")) {
                String[] kv = f.split(",", 2);
                if (kv.length == 2) l.removeIf(x -> !kv[1].equals(s(x, kv[0])));
            }
            Comparator<JsonObject> c = Comparator.comparingInt(this::order);
            for (String sp : r.all("sort[]")) if (sp.endsWith(",desc")) c = c.reversed();
            l.sort(c);
            List<JsonObject> out = new ArrayList<>();
            l.forEach(f -> out.add(fileOut(f, false)));
            return page(out, r, 30);
        });
        on("GET /api/v1/file/seasons/{}", r -> {
            int mid = i(need("movies", r.v(0)), "id");
            TreeSet<Integer> seasons = new TreeSet<>();
            all("files", f -> i(f, "movie_id") == mid && f.has("serial_season")).forEach(f -> seasons.add(i(f, "serial_season")));
            JsonArray a = new JsonArray();
            for (int sn : seasons) {
                JsonObject f = first("files", x -> i(x, "movie_id") == mid && i(x, "serial_season") == sn);
                a.add(obj("id", String.valueOf(sn), "title", s(f, "serial_season_name") != null ? s(f, "serial_season_name") : "Сезон " + sn));
            }
            return data(a);
        });
        on("GET /api/v1/file/progresses", r -> {
            JsonObject m = new JsonObject();
            if (r.user != null) for (String id : r.all("ids[]")) {
                JsonObject p = progress(r.user, Integer.parseInt(id));
                if (p != null) m.addProperty(id, b(p, "is_ended") ? -1 : i(p, "position"));
            }
            return data(m);
        });
        on("GET /api/v1/file/continue/{}", r -> {
            int mid = i(need("movies", r.v(0)), "id");
            List<JsonObject> files = all("files", f -> i(f, "movie_id") == mid);
            files.sort(Comparator.comparingInt(this::order));
            if (files.isEmpty()) return data(null);
            JsonObject last = null;
            for (JsonObject f : files) {
                JsonObject p = progress(r.user, i(f, "id"));
                if (p != null && (last == null || s(p, "updated_at").compareTo(s(last, "updated_at")) > 0)) last = p;
            }
            if (last == null) return data(obj("file", fileOut(files.get(0), false)));
            JsonObject f = byId("files", i(last, "file_id"));
            int idx = files.indexOf(f);
            JsonObject res = obj("progress", progressOut(last, false));
            if (b(last, "is_ended") && idx + 1 < files.size()) {
                res.add("file", fileOut(files.get(idx + 1), false));
                res.add("prev_file", fileOut(f, false));
                res.remove("progress");
            } else {
                res.add("file", fileOut(f, false));
                if (idx > 0) res.add("prev_file", fileOut(files.get(idx - 1), false));
            }
            return data(res);
        });
        on("GET /api/v1/file/{}", r -> {
            JsonObject f = need("files", r.v(0));
            return data(obj("file", fileOut(f, false), "movie", movieOut(need("movies", i(f, "movie_id")))));
        });
        on("GET /api/v1/file/play/{}", r -> {
            JsonObject f = need("files", r.v(0));
            JsonObject m = need("movies", i(f, "movie_id"));
            checkAccess(r, m, true);
            List<JsonObject> files = all("files", x -> i(x, "movie_id") == i(m, "id"));
            files.sort(Comparator.comparingInt(this::order));
            int idx = files.indexOf(f);
            JsonElement prev = idx > 0 ? fileOut(files.get(idx - 1), false) : null, next = idx + 1 < files.size() ? fileOut(files.get(idx + 1), false) : null;
            JsonArray subs = new JsonArray();
            int n = 0;
            for (JsonElement lang : m.has("_subtitles") ? m.getAsJsonArray("_subtitles") : new JsonArray())
                subs.add(obj("id", i(f, "id") * 10 + ++n, "url", "/media/sub-" + i(f, "id") + "-" + lang.getAsString() + ".vtt", "language", lang.getAsString()));
            JsonObject url = obj("url", "/media/file-" + i(f, "id") + ".wav", "expire", 3600, "mime_type", "audio/wav", "prev", prev, "next", next);
            return data(url, obj("subtitles", subs, "prev", prev, "next", next));
        });
        on("GET /api/v1/trailer/url/{}", r -> {
            JsonObject t = need("trailers", r.v(0));
            return data(obj("id", String.valueOf(i(t, "id")), "ip", "127.0.0.1", "type", r.str("type"), "url", "/media/trailer-" + i(t, "id") + ".wav"));
        });
        on("POST /api/v1/file/played/{}", r -> {
            JsonObject u = me(r), f = need("files", r.v(0));
            JsonObject p = progress(u, i(f, "id"));
            if (p == null) arr("progress").add(p = obj("user_id", i(u, "id"), "file_id", i(f, "id")));
            p.addProperty("position", r.num("time_position", 0));
            p.addProperty("is_ended", r.num("is_ended", 0) == 1);
            p.add("profile_id", json(r.intOrNull("profile_id")));
            p.addProperty("updated_at", now());
            return data(null);
        });
        on("POST /api/v1/file/unplayed/{}", r -> {
            JsonObject u = me(r);
            int fid = i(need("files", r.v(0)), "id");
            remove("progress", p -> i(p, "user_id") == i(u, "id") && i(p, "file_id") == fid);
            return data(null);
        });
        on("GET /api/v1/files/view-history", r -> {
            JsonObject u = me(r);
            Integer ended = r.intOrNull("is_ended"), profile = r.intOrNull("profile_id");
            List<JsonObject> l = all("progress", p -> i(p, "user_id") == i(u, "id") && (ended == null || b(p, "is_ended") == (ended == 1))
                    && (profile == null || (p.has("profile_id") && !p.get("profile_id").isJsonNull() && i(p, "profile_id") == profile)));
            l.sort(by("updated_at").reversed());
            List<JsonObject> out = new ArrayList<>();
            l.forEach(p -> out.add(progressOut(p, true)));
            return page(out, r, 16);
        });
        on("POST /api/v1/files/clear-history", r -> {
            JsonObject u = me(r);
            checkPin(u, r.str("pincode"));
            remove("progress", p -> i(p, "user_id") == i(u, "id"));
            return data(null);
        });

        // ---- IPTV, EPG, go, radio ----
        on("GET /api/v1/iptv/channels", r -> {
            Integer cat = r.intOrNull("category");
            List<JsonObject> l = all("channels", c -> cat == null || ints(c, "_categories").contains(cat));
            l.sort(Comparator.comparingInt(c -> i(c, "num")));
            JsonArray a = new JsonArray();
            l.forEach(c -> a.add(channelOut(c, r.user)));
            return data(a);
        });
        on("GET /api/v1/iptv/channel/favs", r -> data(me(r).has("_favs") ? r.user.get("_favs") : new JsonArray()));
        on("PUT /api/v1/iptv/channel/fav/{}", r -> {
            JsonObject u = me(r);
            int id = i(need("channels", r.v(0)), "id");
            if (!u.has("_favs")) u.add("_favs", new JsonArray());
            if (!ints(u, "_favs").contains(id)) u.getAsJsonArray("_favs").add(id);
            return data(null);
        });
        on("DELETE /api/v1/iptv/channel/fav/{}", r -> {
            JsonObject u = me(r);
            int id = r.v(0);
            if (u.has("_favs")) u.getAsJsonArray("_favs").asList().removeIf(e -> e.getAsInt() == id);
            return data(null);
        });
        on("GET /api/v1/iptv/channel/play/{}", r -> {
            JsonObject c = byId("channels", r.v(0));
            if (c == null) c = need("go_streams", r.v(0));
            checkAccess(r, c, false);
            String start = r.str("start_at"), stop = r.str("stop_at");
            int id = i(c, "id");
            if (start == null || start.isEmpty()) return data(obj("id", String.valueOf(id), "url", "/media/live-" + id + ".wav", "type", "audio/wav", "stream_type", "live", "expire", 3600));
            long from = ms(start), to = stop == null || stop.isEmpty() ? from + 3_600_000L : ms(stop);
            if (from < 0 || to < from) throw fail(422, "start_at", "Wrong archive period.");
            if (from > System.currentTimeMillis() || from < System.currentTimeMillis() - 3 * DAY) throw fail(422, "start_at", "The programme is not in the archive.");
            return data(obj("id", String.valueOf(id), "url", "/media/archive-" + id + "-" + from / 1000 + "-" + to / 1000 + ".wav", "type", "audio/wav", "stream_type", "archive", "expire", 3600));
        });
        on("GET /api/v1/epg/list", r -> {
            long t = System.currentTimeMillis(), today = Math.floorDiv(t + TZ, DAY) * DAY - TZ;
            long from = bound(r.str("start_at"), t, today), to = bound(r.str("stop_at"), t, today + DAY);
            Integer ch = r.intOrNull("channel_id");
            JsonObject res = new JsonObject();
            for (JsonObject c : all("channels", c -> ch == null || i(c, "id") == ch)) res.add(String.valueOf(i(c, "id")), epg(c, from, to));
            return data(res);
        });
        on("GET /api/v1/go/streams", r -> {
            JsonArray a = new JsonArray();
            all("go_streams", c -> true).forEach(c -> a.add(channelOut(c, r.user)));
            return data(a);
        });
        on("GET /api/v1/go/event/categories", r -> data(arr("go_categories")));
        on("GET /api/v1/go/events/{}", r -> {
            JsonObject cat = need("go_categories", r.v(0));
            List<JsonObject> l = all("go_events", e -> i(e, "category_id") == i(cat, "id"));
            l.sort(by("start_at"));
            JsonArray a = new JsonArray();
            long t = System.currentTimeMillis();
            for (JsonObject e : l) {
                long st = ms(e, "start_at"), sp = ms(e, "stop_at");
                a.add(obj("id", i(e, "id"), "name", s(e, "name"), "description", s(e, "description"), "category", s(cat, "title"),
                        "image", "/img/event-" + i(e, "id") + "-340x192.png", "start_at", s(e, "start_at"), "stop_at", s(e, "stop_at"),
                        "duration", (sp - st) / 1000, "channel_id", i(e, "channel_id"), "is_now", st <= t && t < sp, "is_in_archive", false));
            }
            return data(a);
        });
        on("GET /api/v1/radio/channels", r -> {
            JsonArray a = new JsonArray();
            all("radio", x -> true).forEach(x -> a.add(obj("id", i(x, "id"), "name", s(x, "name"), "icon", obj("url_250x250", "/img/radio-" + i(x, "id") + "-250x250.png"))));
            return data(a);
        });
        on("GET /api/v1/radio/play/{}", r -> {
            JsonObject x = need("radio", r.v(0));
            return data(obj("stream_type", "live", "url", "/media/radio-" + i(x, "id") + ".wav", "type", "audio/wav"));
        });
        on("GET /api/v1/region", r -> data(db.get("region")));
        on("POST /api/v1/stat", r -> {
            JsonObject st = obj("received_at", now());
            r.p.forEach((k, v) -> st.addProperty(k, v.get(0)));
            arr("stats").add(st);
            return data(null);
        });
    }

    private JsonArray items(String table) {
        JsonArray a = new JsonArray();
        all(table, x -> true).forEach(x -> a.add(obj("id", i(x, "id"), "name", s(x, "name"))));
        return a;
    }

    /** Movies after the query's filters (category, genre, year, country, quality, flags, search, profile age) and sort. */
    private List<JsonObject> movies(Req r, Predicate<JsonObject> extra) {
        String cat = r.str("category"), quality = r.str("quality"), search = r.str("search");
        Integer genre = r.intOrNull("genre"), year = r.intOrNull("year"), country = r.intOrNull("country"), pid = r.intOrNull("profile_id");
        JsonObject profile = pid == null ? null : byId("profiles", pid);
        String q = search == null ? null : search.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : all("movies", extra)) {
            if (cat != null && !cat.isEmpty() && !cat.equals(s(m, "category_id"))) continue;
            if (genre != null && !ints(m, "_genres").contains(genre)) continue;
            if (country != null && !ints(m, "_countries").contains(country)) continue;
            if (year != null && i(m, "year") != year) continue;
            if (quality != null && !quality.isEmpty() && !quality.equals(s(m, "quality"))) continue;
            if ("1".equals(r.str("is_multilang")) && (!m.has("langs") || m.getAsJsonArray("langs").size() < 2)) continue;
            if ("1".equals(r.str("is_has_subtitles")) && (!m.has("_subtitles") || m.getAsJsonArray("_subtitles").isEmpty())) continue;
            if (List.of("is_3d", "is_free", "is_serial", "is_cartoon", "is_new").stream().anyMatch(k -> "1".equals(r.str(k)) && !b(m, k))) continue;
            if (q != null && !q.isEmpty() && !(String.valueOf(s(m, "title")).toLowerCase(Locale.ROOT).contains(q) || String.valueOf(s(m, "title_orig")).toLowerCase(Locale.ROOT).contains(q))) continue;
            if (profile != null && profile.has("max_age") && !profile.get("max_age").isJsonNull() && i(m, "age") > i(profile, "max_age")) continue;
            out.add(movieOut(m));
        }
        String sort = r.str("sort") != null ? r.str("sort") : r.str("sort[]");
        String[] sd = (sort == null || sort.isEmpty() ? "_added,desc" : sort).split(",");
        String key = switch (sd[0]) { case "rating_kinopoisk" -> "rating_kp"; case "published_at", "added_at", "created_at" -> "_added"; default -> sd[0]; };
        Comparator<JsonObject> c = Comparator.comparing(o -> o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsJsonPrimitive() : null,
                Comparator.nullsFirst(Comparator.comparing(p -> p.isNumber() ? String.format(Locale.ROOT, "%020.4f", p.getAsDouble()) : p.getAsString())));
        if (sd.length < 2 || !sd[1].equals("asc")) c = c.reversed();
        out.sort(c.thenComparingInt(o -> i(o, "id")));
        return out;
    }

    private List<JsonObject> persons(String search) {
        String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : all("persons", p -> String.valueOf(s(p, "name")).toLowerCase(Locale.ROOT).contains(q)
                || String.valueOf(s(p, "localized_name")).toLowerCase(Locale.ROOT).contains(q))) out.add(personOut(p));
        return out;
    }

    private static long today() { return Math.floorDiv(System.currentTimeMillis() + TZ, DAY) * DAY - TZ; }

    /** A show: its time, its movie and the hall with its cinema. */
    private JsonObject sessionOut(JsonObject x) {
        JsonObject o = obj("id", i(x, "id"), "show_at", s(x, "show_at"), "movie", movieOut(need("movies", i(x, "movie_id"))));
        for (JsonObject c : all("cinemas", c -> true))
            for (JsonElement h : c.getAsJsonArray("halls"))
                if (i(h.getAsJsonObject(), "id") == i(x, "hall_id"))
                    o.add("cinema_hall", obj("id", i(x, "hall_id"), "name", s(h.getAsJsonObject(), "name"), "cinema", obj("id", i(c, "id"), "name", s(c, "name"))));
        return o;
    }

    private int order(JsonObject f) { return i(f, "serial_season") * 1000 + i(f, "serial_episode") + i(f, "position"); }

    private JsonObject progress(JsonObject user, int fileId) {
        return user == null ? null : first("progress", p -> i(p, "user_id") == i(user, "id") && i(p, "file_id") == fileId);
    }

    private JsonObject progressOut(JsonObject p, boolean withMovie) {
        JsonObject f = byId("files", i(p, "file_id"));
        return obj("position", b(p, "is_ended") ? -1 : i(p, "position"), "file_id", i(p, "file_id"), "updated_at", s(p, "updated_at"),
                "file", f == null ? null : fileOut(f, withMovie), "user", userOut(byId("users", i(p, "user_id"))));
    }

    private JsonObject channelOut(JsonObject c, JsonObject user) {
        JsonObject o = c.deepCopy();
        o.add("categories", expand(c, "_categories", "iptv_categories"));
        o.add("icon", img(i(c, "id"), "channel", "100x100", "250x250"));
        o.addProperty("fav", user != null && ints(user, "_favs").contains(i(c, "id")));
        if (!o.has("required_services")) o.add("required_services", new JsonArray());
        return o;
    }

    /** EPG bounds: whole seconds relative to now, a "yyyy-MM-dd HH:mm:ss" time, or the default when absent. */
    private static long bound(String v, long now, long def) {
        if (v == null || v.isEmpty()) return def;
        if (v.matches("-?\\d+")) return now + Long.parseLong(v) * 1000;
        long t = ms(v);
        if (t < 0) throw fail(422, "start_at", "Wrong date format.");
        return t;
    }

    /** The channel's daily schedule ("_schedule": times and titles) laid out over the days that meet [from, to]. */
    private JsonArray epg(JsonObject c, long from, long to) {
        JsonArray out = new JsonArray();
        List<JsonObject> slots = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray("_schedule")) slots.add(e.getAsJsonObject());
        slots.sort(by("at"));
        long now = System.currentTimeMillis();
        int id = i(c, "id");
        for (long day = Math.floorDiv(from + TZ, DAY) - 1; day <= Math.floorDiv(to + TZ, DAY); day++) {
            for (int k = 0; k < slots.size(); k++) {
                long st = day * DAY - TZ + minutes(slots.get(k)) * 60_000L;
                long sp = k + 1 < slots.size() ? day * DAY - TZ + minutes(slots.get(k + 1)) * 60_000L : (day + 1) * DAY - TZ + minutes(slots.get(0)) * 60_000L;
                if (sp <= from || st > to) continue;
                JsonObject s = slots.get(k);
                int pid = (int) (id * 1_000_000L + Math.floorMod(day, 10_000) * 100 + k);
                out.add(obj("id", pid, "channel_id", id, "name", s(s, "name"), "category", s(s, "category"), "description", s(s, "description"),
                        "image", "/img/epg-" + pid + "-340x192.png", "start_at", fmt(st), "stop_at", fmt(sp), "duration", (sp - st) / 1000,
                        "is_now", st <= now && now < sp, "is_in_archive", sp <= now && st >= now - 3 * DAY));
            }
        }
        return out;
    }

    private static int minutes(JsonObject slot) {
        String[] hm = s(slot, "at").split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }
}
