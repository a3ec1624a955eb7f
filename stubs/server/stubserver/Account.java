// Stand-in of the app's API server for tests and the start command; not the real service.
// Accounts: login (password, QR code, Facebook device login), register, password reset, tokens, user,
// PIN, devices, profiles, comments, ratings, watchlists.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Account extends Base {
    Account(Base b) {
        super(b);
        // ---- login, register, password ----
        on("POST /api/v1/login", r -> {
            String email = r.need("email"), password = r.need("password");
            JsonObject u = userByEmail(email);
            if (u == null || !password.equals(s(u, "password"))) throw fail(422, "email", "These credentials do not match our records.");
            if (!b(u, "confirmed")) throw fail(422, "email", "The e-mail address is not confirmed yet.");
            return login(u, r, false);
        });
        on("POST /api/v1/register", r -> {
            String name = r.need("name"), email = r.need("email").trim(), password = r.need("password");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(422, "email", "The email must be a valid email address.");
            JsonObject u = userByEmail(email);
            if (u != null && b(u, "confirmed")) throw fail(422, "email", "The email has already been taken.");
            if (password.length() < 6) throw fail(422, "password", "The password must be at least 6 characters.");
            if (u == null) arr("users").add(u = obj("id", nextId("users"), "email", email, "balance", 0, "balance_currency", "сум", "device_limit", 5));
            u.addProperty("name", name);
            u.addProperty("password", password);
            u.addProperty("confirmed", false);
            u.add("referral_id", json(r.intOrNull("referral_id")));
            sendCode(u, "register");
            return data(obj("message", "A confirmation code was sent to " + email + "."));
        });
        on("POST /api/v1/register/resend", r -> {
            JsonObject u = pending(r.need("email"));
            sendCode(u, "register");
            return data(null);
        });
        on("POST /api/v1/register/confirm", r -> {
            JsonObject u = pending(r.need("email"));
            if (!r.need("code").trim().equals(s(u, "_code"))) throw fail(422, "code", "The code is wrong.");
            u.remove("_code");
            u.addProperty("confirmed", true);
            return login(u, r, true);
        });
        on("POST /api/v1/password/reset", r -> {
            JsonObject u = userByEmail(r.need("email"));
            if (u == null) throw fail(422, "email", "We can't find a user with that e-mail address.");
            sendCode(u, "password_reset");
            return data(obj("result", "sent"));
        });
        on("POST /api/v1/password/email", r -> {
            JsonObject u = userByEmail(r.need("email"));
            if (u == null || s(u, "_code") == null || !r.need("token").trim().equals(s(u, "_code"))) throw fail(422, "token", "This password reset code is invalid.");
            String pw = r.need("password");
            if (pw.length() < 6) throw fail(422, "password", "The password must be at least 6 characters.");
            if (!pw.equals(r.str("password_confirmation"))) throw fail(422, "password", "The password confirmation does not match.");
            u.addProperty("password", pw);
            u.remove("_code");
            return obj("result", "Your password has been reset.");
        });
        on("GET /api/v1/login/refresh-api-token", r -> {
            String rt = r.need("api_refresh_token");
            JsonObject t = first("tokens", x -> rt.equals(s(x, "api_refresh_token")));
            if (t == null) throw fail(404, "The refresh token is unknown.");
            remove("tokens", x -> x == t);
            return data(issue(i(t, "user_id"), s(t, "device_id"), null));
        });
        on("POST /api/v1/logout", r -> {
            me(r);
            String dev = s(r.token, "device_id");
            remove("tokens", x -> dev.equals(s(x, "device_id")));
            remove("devices", x -> dev.equals(s(x, "id")));
            return data(null);
        });

        // ---- QR login: the TV shows a code, a signed-in phone confirms it (auth-qr-code), the TV polls ----
        on("GET /api/v1/login/qr-code", r -> {
            String c = code(8);
            arr("qr_codes").add(obj("code", c, "expires_at", fmt(System.currentTimeMillis() + 300_000L), "user_id", null));
            return data(obj("code", c, "timeout", "300", "image", Base64.getEncoder().encodeToString(ApiStandIn.qr(c))));
        });
        on("POST /api/v1/login/auth-qr-code", r -> {
            JsonObject u = me(r), q = qr(r.need("code"));
            q.addProperty("user_id", i(u, "id"));
            return data(null);
        });
        on("POST /api/v1/login/check-qr-code", r -> {
            JsonObject q = qr(r.need("code"));
            if (q.get("user_id").isJsonNull()) return data(null);
            remove("qr_codes", x -> x == q);
            return login(need("users", i(q, "user_id")), r, false);
        });

        // ---- Facebook device login (its paths on this host) and the social logins that follow ----
        on("POST /v2.6/device/login", r -> {
            if (!r.need("access_token").contains("|")) throw fail(400, "access_token", "Invalid OAuth access token.");
            String c = token(), user = code(8);
            arr("fb_device_codes").add(obj("code", c, "user_code", user, "expires_at", fmt(System.currentTimeMillis() + 300_000L), "email", null, "name", null));
            // verification_uri is a relative path on this host, where Facebook returns an absolute
            // address for the user to open. The user code expires after 300 seconds.
            return obj("code", c, "user_code", user, "verification_uri", "/device/login", "expires_in", 300, "interval", 5);
        });
        on("POST /v2.6/device/login_status", r -> {
            r.need("access_token");
            String c = r.need("code");
            JsonObject d = first("fb_device_codes", x -> c.equals(s(x, "code")));
            if (d == null || ms(d, "expires_at") < System.currentTimeMillis()) throw fbError(1349152, "Code expired");
            if (s(d, "email") == null) throw fbError(1349174, "Authorization pending");
            String t = token();
            arr("fb_tokens").add(obj("id_token", t, "email", s(d, "email"), "name", s(d, "name")));
            remove("fb_device_codes", x -> x == d);
            return obj("access_token", t, "expires_in", 5184000);
        });
        on("POST /api/v1/login/facebook", r -> social(r, "fb_tokens"));
        on("POST /api/v1/login/google", r -> social(r, "google_tokens"));

        // ---- user, PIN, devices, profiles ----
        on("GET /api/v1/user/me", r -> data(meOut(r)));
        on("POST /api/v1/user/data", r -> {
            JsonObject u = me(r);
            String pin = r.str("pincode");
            if (pin != null) {
                if (!pin.isEmpty() && !pin.matches("\\d{4}")) throw fail(422, "pincode", "The PIN code must be 4 digits.");
                u.add("pincode", json(pin.isEmpty() ? null : pin));
            }
            for (String k : List.of("sex", "birthday")) if (r.str(k) != null) u.addProperty(k, r.str(k));
            return data(userData(u));
        });
        on("POST /api/v1/user/reset-pincode", r -> {
            JsonObject u = me(r);
            if (s(u, "pincode") == null) throw fail(422, "pincode", "No PIN code is set.");
            u.add("pincode", json(null));
            send(s(u, "email"), "pincode_reset", null);
            return data(null);
        });
        on("POST /api/v1/user/self-destroy", r -> {
            JsonObject u = me(r);
            checkPin(u, r.str("pincode"));
            int id = i(u, "id");
            for (String t : List.of("tokens", "devices", "profiles", "watchlists", "cards", "subscriptions")) remove(t, x -> i(x, "user_id") == id);
            remove("users", x -> x == u);
            return data(null);
        });
        on("GET /api/v1/user/devices", r -> {
            JsonObject u = me(r);
            return data(devices(u), obj("device_id", i(r.token, "device_id"), "pincode", s(u, "pincode")));
        });
        on("POST /api/v1/user/remove-devices", r -> {
            JsonObject u = me(r);
            checkPin(u, r.str("pincode"));
            removeDevices(u, r.all("devices[]"));
            return data(null);
        });
        on("GET /api/v1/auth/devices", r -> data(devices(deviceAuth(r))));
        on("POST /api/v1/auth/remove-devices", r -> {
            JsonObject u = deviceAuth(r);
            removeDevices(u, r.all("devices[]"));
            String t = r.str("token");
            remove("device_auth_tokens", x -> t.equals(s(x, "token")));
            return data(null);
        });
        on("GET /api/v1/profiles", r -> {
            int uid = i(me(r), "id");
            return data(list(all("profiles", p -> i(p, "user_id") == uid)));
        });
        on("POST /api/v1/profile/create", r -> {
            JsonObject u = me(r);
            if (all("profiles", p -> i(p, "user_id") == i(u, "id")).size() >= 5) throw fail(422, "name", "No more than 5 profiles.");
            JsonObject p = obj("id", nextId("profiles"), "user_id", i(u, "id"));
            editProfile(p, r);
            arr("profiles").add(p);
            return data(p);
        });
        on("POST /api/v1/profile/edit/{}", r -> data(editProfile(ownProfile(r), r)));
        on("POST /api/v1/profile/destroy/{}", r -> {
            JsonObject p = ownProfile(r);
            remove("profiles", x -> x == p);
            for (JsonObject d : all("devices", d -> i(d, "profile_id") == i(p, "id"))) d.add("profile_id", json(null));
            return data(null);
        });
        on("POST /api/v1/device/set-profile/{}", r -> {
            JsonObject p = ownProfile(r), d = need("devices", s(r.token, "device_id"));
            d.addProperty("profile_id", i(p, "id"));
            return data(deviceOut(d));
        });

        // ---- comments and ratings ----
        on("GET /api/v1/comments", r -> {
            Integer movie = r.intOrNull("movie_id"), parent = r.intOrNull("parent_comment_id"), user = r.intOrNull("user_id");
            List<JsonObject> l = all("comments", c -> (movie == null || i(c, "movie_id") == movie) && (user == null || i(c, "user_id") == user)
                    && (parent == null ? !c.has("parent_comment_id") || c.get("parent_comment_id").isJsonNull() : i(c, "parent_comment_id") == parent));
            List<JsonObject> out = new ArrayList<>();
            l.forEach(c -> out.add(commentOut(c)));
            String key = "rating".equals(r.str("order_by")) ? "rating" : "created_at";
            Comparator<JsonObject> cmp = key.equals("rating") ? Comparator.comparingInt(c -> i(c, "rating")) : by("created_at");
            out.sort("asc".equals(r.str("order_by_dir")) ? cmp.thenComparingInt(c -> i(c, "id")) : cmp.thenComparingInt(c -> i(c, "id")).reversed());
            JsonObject res = page(out, r, 20), meta = res.getAsJsonObject("meta"), votes = new JsonObject(), marks = new JsonObject();
            for (var e : res.getAsJsonArray("data")) {
                JsonObject c = e.getAsJsonObject();
                JsonObject v = r.user == null ? null : first("comment_votes", x -> i(x, "comment_id") == i(c, "id") && i(x, "user_id") == i(r.user, "id"));
                if (v != null) votes.addProperty(String.valueOf(i(c, "id")), i(v, "value"));
                JsonObject m = first("ratings", x -> i(x, "user_id") == i(c, "user", "id") && i(x, "movie_id") == i(c, "movie_id"));
                if (m != null) marks.add(i(m, "user_id") + "_" + i(m, "movie_id"), m);
            }
            meta.add("ratings", votes);
            meta.add("movie_ratings", marks);
            return res;
        });
        on("POST /api/v1/movie/comment/{}", r -> {
            JsonObject u = me(r), m = need("movies", r.v(0));
            String msg = r.need("message").trim();
            if (msg.length() > 1000) throw fail(422, "message", "The message may not be greater than 1000 characters.");
            Integer parent = r.intOrNull("parent_comment_id");
            if (parent != null && first("comments", c -> i(c, "id") == parent && i(c, "movie_id") == i(m, "id")) == null) throw fail(422, "parent_comment_id", "The comment to reply to does not exist.");
            JsonObject c = obj("id", nextId("comments"), "movie_id", i(m, "id"), "user_id", i(u, "id"), "message", msg, "parent_comment_id", parent,
                    "reply_user_id", r.intOrNull("reply_user_id"), "rating", 0, "created_at", now());
            arr("comments").add(c);
            return data(commentOut(c));
        });
        on("GET /api/v1/movie/rate/{}", r -> {
            int mid = i(need("movies", r.v(0)), "id");
            JsonObject x = r.user == null ? null : first("ratings", o -> i(o, "movie_id") == mid && i(o, "user_id") == i(r.user, "id"));
            return data(x == null ? null : i(x, "mark"));
        });
        on("POST /api/v1/movie/rate/{}", r -> {
            JsonObject u = me(r), m = need("movies", r.v(0));
            int mark = r.num("mark", 0);
            if (mark < 1 || mark > 10) throw fail(422, "mark", "The mark must be between 1 and 10.");
            JsonObject x = first("ratings", o -> i(o, "movie_id") == i(m, "id") && i(o, "user_id") == i(u, "id"));
            if (x == null) arr("ratings").add(x = obj("id", nextId("ratings"), "user_id", i(u, "id"), "movie_id", i(m, "id"), "created_at", now()));
            x.addProperty("mark", mark);
            x.addProperty("updated_at", now());
            JsonObject mo = movieOut(m);
            return data(obj("rating_allplay", mo.get("rating_allplay"), "rating_count_allplay", mo.get("rating_count_allplay")));
        });

        // ---- watchlists ----
        on("GET /api/v1/watchlists/{}", r -> {
            int uid = i(need("users", r.v(0)), "id");
            boolean own = r.user != null && i(r.user, "id") == uid;
            List<JsonObject> out = new ArrayList<>();
            all("watchlists", w -> i(w, "user_id") == uid && (own || b(w, "is_public"))).forEach(w -> out.add(watchlistOut(w)));
            return page(out, r, 20);
        });
        on("GET /api/v1/watchlist/{}", r -> data(watchlistOut(visible(r))));
        on("GET /api/v1/watchlist/movies/{}", r -> {
            JsonObject w = visible(r);
            List<JsonObject> entries = new ArrayList<>();
            for (var e : w.getAsJsonArray("_movies")) entries.add(e.getAsJsonObject());
            String sort = r.str("sort") == null ? "added_at,desc" : r.str("sort");
            Comparator<JsonObject> cmp = sort.startsWith("published_at") ? Comparator.comparing(e -> String.valueOf(s(byId("movies", i(e, "movie_id")), "_added"))) : by("added_at");
            entries.sort(sort.endsWith(",asc") ? cmp : cmp.reversed());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject e : entries) {
                JsonObject m = movieOut(need("movies", i(e, "movie_id")));
                m.addProperty("watchlistId", i(w, "id"));
                m.addProperty("watchlistPage", Math.max(1, r.num("page", 1)));
                out.add(m);
            }
            return page(out, r, 30);
        });
        on("POST /api/v1/watchlist/edit", r -> {
            JsonObject u = me(r);
            JsonObject w = obj("id", nextId("watchlists"), "user_id", i(u, "id"), "_movies", new JsonArray(), "created_at", now());
            w.addProperty("title", title(r.need("title")));
            w.addProperty("is_public", r.num("is_public", 0) == 1);
            w.addProperty("is_temp", r.num("is_temp", 0) == 1);
            arr("watchlists").add(w);
            return data(watchlistOut(w));
        });
        on("POST /api/v1/watchlist/edit/{}", r -> {
            JsonObject w = own(r, 0);
            if (r.str("title") != null) w.addProperty("title", title(r.str("title")));
            w.addProperty("is_public", r.num("is_public", 0) == 1);
            w.addProperty("is_temp", r.num("is_temp", 0) == 1);
            return data(watchlistOut(w));
        });
        on("POST /api/v1/watchlist/destroy/{}", r -> {
            JsonObject w = own(r, 0);
            remove("watchlists", x -> x == w);
            return data(null);
        });
        on("POST /api/v1/watchlist/add-movie/{}/{}", r -> {
            JsonObject w = own(r, 0);
            int mid = i(need("movies", r.v(1)), "id");
            if (ints2(w).contains(mid)) throw fail(422, "movie_id", "The movie is already in this list.");
            w.getAsJsonArray("_movies").add(obj("movie_id", mid, "added_at", now()));
            return data(null);
        });
        on("POST /api/v1/watchlist/remove-movie/{}/{}", r -> {
            JsonObject w = own(r, 0);
            int mid = r.v(1);
            if (!ints2(w).contains(mid)) throw fail(422, "movie_id", "The movie is not in this list.");
            w.getAsJsonArray("_movies").asList().removeIf(e -> i(e.getAsJsonObject(), "movie_id") == mid);
            return data(null);
        });
    }

    private static int i(JsonObject o, String k1, String k2) { return o.has(k1) && o.get(k1).isJsonObject() ? Base.i(o.getAsJsonObject(k1), k2) : 0; }

    private JsonObject userByEmail(String email) {
        String e = email.trim().toLowerCase(Locale.ROOT);
        return first("users", u -> e.equals(String.valueOf(s(u, "email")).toLowerCase(Locale.ROOT)));
    }

    private JsonObject pending(String email) {
        JsonObject u = userByEmail(email);
        if (u == null || b(u, "confirmed")) throw fail(422, "email", "No registration is waiting for this e-mail.");
        return u;
    }

    private void sendCode(JsonObject u, String kind) {
        String c = code(6);
        u.addProperty("_code", c);
        send(s(u, "email"), kind, c);
    }

    /** A new device and token for the user, unless the device limit is reached (LoginError with a token for the device screen). */
    private JsonObject login(JsonObject u, Req r, boolean isNew) {
        int uid = i(u, "id"), count = all("devices", d -> i(d, "user_id") == uid).size(), limit = i(u, "device_limit");
        if (limit > 0 && count >= limit) {
            String t = token();
            arr("device_auth_tokens").add(obj("token", t, "user_id", uid));
            throw fail(403, "The limit of " + limit + " devices is reached. Remove a device to sign in.",
                    obj("device_count", String.valueOf(count), "device_limit", String.valueOf(limit), "token", t));
        }
        String did = String.valueOf(nextId("devices"));
        String model = r.headers.getFirst("X-Allplay-Model"), brand = r.headers.getFirst("X-Allplay-Brand");
        arr("devices").add(obj("id", did, "user_id", uid, "model", model == null ? "Android TV" : model, "brand", brand == null ? "Android" : brand,
                "active_at", now(), "is_notify_enabled", true, "profile_id", null));
        return data(issue(uid, did, isNew));
    }

    private JsonObject issue(int uid, String deviceId, Boolean isNew) {
        long t = System.currentTimeMillis(), life = 60_000L * (db.has("settings") ? i(db.getAsJsonObject("settings"), "token_minutes") : 1440);
        JsonObject tok = obj("api_token", token(), "api_refresh_token", token(), "api_token_expire_at", fmt(t + life), "user_id", uid, "device_id", deviceId);
        arr("tokens").add(tok);
        return obj("api_token", s(tok, "api_token"), "api_refresh_token", s(tok, "api_refresh_token"), "api_token_expire_at", s(tok, "api_token_expire_at"), "now", fmt(t), "is_new", isNew);
    }

    private JsonObject qr(String c) {
        JsonObject q = first("qr_codes", x -> c.equals(s(x, "code")));
        if (q == null || ms(q, "expires_at") < System.currentTimeMillis()) throw fail(422, "code", "The code has expired.");
        return q;
    }

    private static Fail fbError(int sub, String title) {
        JsonObject err = obj("message", title, "type", "OAuthException", "code", 31, "error_subcode", sub, "error_user_title", title);
        return new Fail(400, obj("error", err, "error_subcode", sub, "error_user_title", title));
    }

    /** id_token from a finished device login (fb_tokens) or put into google_tokens: signs in, or registers a new user. */
    private JsonObject social(Req r, String table) {
        String t = r.need("id_token");
        JsonObject x = first(table, o -> t.equals(s(o, "id_token")));
        if (x == null) throw fail(422, "id_token", "The sign-in token is invalid.");
        JsonObject u = userByEmail(s(x, "email"));
        boolean isNew = u == null;
        if (isNew) {
            String name = s(x, "name") != null ? s(x, "name") : s(x, "email").replaceAll("@.*", "");
            arr("users").add(u = obj("id", nextId("users"), "name", name, "email", s(x, "email"), "confirmed", true, "balance", 0,
                    "balance_currency", "сум", "device_limit", 5, "referral_id", r.intOrNull("referral_id")));
        }
        return login(u, r, isNew);
    }

    private JsonObject userData(JsonObject u) { return obj("pincode", s(u, "pincode"), "sex", s(u, "sex"), "birthday", s(u, "birthday")); }

    private JsonObject meOut(Req r) {
        JsonObject u = me(r);
        JsonObject o = userOut(u);
        int uid = i(u, "id");
        o.addProperty("email", s(u, "email"));
        o.add("device", deviceOut(byId("devices", s(r.token, "device_id"))));
        o.addProperty("balance", d(u, "balance"));
        o.addProperty("balance_currency", s(u, "balance_currency"));
        o.addProperty("payment_enabled", true);
        o.addProperty("profiles_count", all("profiles", p -> i(p, "user_id") == uid).size());
        o.addProperty("is_ums_user", b(u, "is_ums_user"));
        o.addProperty("is_allow_delete_comments", false);
        o.addProperty("has_password", s(u, "password") != null);
        o.add("data", userData(u));
        o.addProperty("show_admob", false);
        return o;
    }

    private JsonObject deviceOut(JsonObject d) {
        if (d == null) return null;
        JsonObject o = d.deepCopy();
        o.remove("user_id");
        o.add("profile", d.has("profile_id") && !d.get("profile_id").isJsonNull() ? byId("profiles", i(d, "profile_id")) : null);
        return o;
    }

    private JsonArray devices(JsonObject u) {
        JsonArray a = new JsonArray();
        all("devices", d -> i(d, "user_id") == i(u, "id")).forEach(d -> a.add(deviceOut(d)));
        return a;
    }

    private void removeDevices(JsonObject u, List<String> ids) {
        if (ids.isEmpty()) throw fail(422, "devices", "Choose the devices to remove.");
        for (String id : ids) {
            JsonObject d = byId("devices", id);
            if (d == null || i(d, "user_id") != i(u, "id")) throw fail(422, "devices", "Unknown device " + id + ".");
        }
        remove("devices", d -> ids.contains(s(d, "id")));
        remove("tokens", t -> ids.contains(s(t, "device_id")));
    }

    private JsonObject deviceAuth(Req r) {
        String t = r.need("token");
        JsonObject x = first("device_auth_tokens", o -> t.equals(s(o, "token")));
        if (x == null) throw fail(422, "token", "The token is invalid.");
        return need("users", i(x, "user_id"));
    }

    private JsonObject ownProfile(Req r) {
        JsonObject u = me(r), p = need("profiles", r.v(0));
        if (i(p, "user_id") != i(u, "id")) throw fail(403, "This profile belongs to another user.");
        return p;
    }

    private JsonObject editProfile(JsonObject p, Req r) {
        String name = r.need("name").trim();
        if (name.length() > 50) throw fail(422, "name", "The name may not be greater than 50 characters.");
        p.addProperty("name", name);
        Integer min = r.intOrNull("min_age"), max = r.intOrNull("max_age");
        if (min != null && max != null && min > max) throw fail(422, "min_age", "The minimum age is above the maximum age.");
        p.add("min_age", json(min));
        p.add("max_age", json(max));
        return p;
    }

    private JsonObject commentOut(JsonObject c) {
        JsonObject o = c.deepCopy();
        int id = i(c, "id");
        o.add("user", userOut(byId("users", i(c, "user_id"))));
        if (c.has("reply_user_id") && !c.get("reply_user_id").isJsonNull()) o.add("reply_user", userOut(byId("users", i(c, "reply_user_id"))));
        o.addProperty("replies_count", all("comments", x -> i(x, "parent_comment_id") == id).size());
        o.addProperty("rating", i(c, "rating") + all("comment_votes", v -> i(v, "comment_id") == id).stream().mapToInt(v -> i(v, "value")).sum());
        return o;
    }

    private JsonObject watchlistOut(JsonObject w) {
        JsonObject o = w.deepCopy();
        List<Integer> ids = ints2(w);
        JsonArray movies = new JsonArray();
        for (int k = ids.size() - 1; k >= 0 && movies.size() < 4; k--) movies.add(movieOut(need("movies", ids.get(k))));
        o.add("movies", movies);
        o.addProperty("movies_count", ids.size());
        o.add("image_url", json(ids.isEmpty() ? null : "/img/poster-" + ids.get(ids.size() - 1) + "-340x450.png"));
        return o;
    }

    private static List<Integer> ints2(JsonObject w) {
        List<Integer> l = new ArrayList<>();
        for (var e : w.getAsJsonArray("_movies")) l.add(Base.i(e.getAsJsonObject(), "movie_id"));
        return l;
    }

    private JsonObject visible(Req r) {
        JsonObject w = need("watchlists", r.v(0));
        if (!b(w, "is_public") && (r.user == null || i(r.user, "id") != i(w, "user_id"))) throw fail(r.user == null ? 401 : 403, "This list is private.");
        return w;
    }

    private JsonObject own(Req r, int var) {
        JsonObject u = me(r), w = need("watchlists", r.v(var));
        if (i(w, "user_id") != i(u, "id")) throw fail(403, "This list belongs to another user.");
        return w;
    }

    private static String title(String t) {
        t = t.trim();
        if (t.isEmpty()) throw fail(422, "title", "The title field is required.");
        if (t.length() > 100) throw fail(422, "title", "The title may not be greater than 100 characters.");
        return t;
    }
}
