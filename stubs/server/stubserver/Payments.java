// Stand-in of the app's API server for tests and the start command; not the real service.
// Money: payment systems, cards (add, verify, top up the balance), the Paycom cards JSON-RPC path,
// packages and subscriptions, promo periods, vouchers, movie rent and purchase, operator (UMS) packages.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the money routes over the same shared database: a card is added only if it matches a
 * "bank_cards" row, gets a six-digit code sent to that row's phone, and must be verified before
 * card/pay moves funds from the bank row to the user's balance through topUp. The POST /api route
 * answers in JSON-RPC form with errors in the body under HTTP 200, once X-Auth matches a payment
 * system's merchant_id; a verified token from it becomes a saved card through card/new. Buying a
 * subscription or promo period, activating a voucher or buying an operator package charges the
 * balance and then calls subscribe, which extends a still-running subscription for that service or
 * starts a new one now. Each used promo is recorded in the user's "_promo_used" list, and
 * packageOut empties promo_periods for any service on that list. A tvod rent expires after the
 * movie's tvod_days, while an est purchase has no expiry.
 */
final class Payments extends Base {
    Payments(Base b) {
        super(b);
        on("GET /api/v1/user/payment-systems", r -> {
            me(r);
            JsonObject ps = db.getAsJsonObject("payment_systems").deepCopy();
            if (!"1".equals(r.str("support_card"))) ps.getAsJsonArray("systems").asList().removeIf(x -> "card".equals(s(x.getAsJsonObject(), "type")));
            return data(ps);
        });
        on("GET /api/v1/cards", r -> {
            int uid = i(me(r), "id");
            return data(list(all("cards", c -> i(c, "user_id") == uid)));
        });
        on("POST /api/v1/card/add", r -> {
            JsonObject u = me(r);
            String pan = r.need("number").replaceAll("\\D", ""), exp = expire(r.need("expire"));
            JsonObject bank = bank(pan, exp);
            if (first("cards", c -> i(c, "user_id") == i(u, "id") && pan.equals(s(c, "_pan"))) != null) throw fail(422, "number", "This card is already added.");
            boolean firstCard = all("cards", c -> i(c, "user_id") == i(u, "id")).isEmpty();
            JsonObject c = obj("id", nextId("cards"), "user_id", i(u, "id"), "type", pan.startsWith("8600") ? "uzcard" : pan.startsWith("9860") ? "humo" : "visa",
                    "number", mask(pan), "expire", exp, "is_default", firstCard, "is_verified", false, "disabled_at", null, "_pan", pan);
            arr("cards").add(c);
            return data(obj("card", c, "code", smsCode(c, bank)));
        });
        on("POST /api/v1/card/resend-code/{}", r -> {
            JsonObject c = ownCard(r);
            if (b(c, "is_verified")) throw fail(422, "code", "The card is already verified.");
            return data(obj("card", c, "code", smsCode(c, bank(s(c, "_pan"), s(c, "expire")))));
        });
        on("POST /api/v1/card/verify/{}", r -> {
            JsonObject c = ownCard(r);
            if (s(c, "_code") == null || !r.need("code").trim().equals(s(c, "_code"))) throw fail(422, "code", "The code is wrong.");
            c.remove("_code");
            c.addProperty("is_verified", true);
            return data(c);
        });
        on("POST /api/v1/card/destroy/{}", r -> {
            JsonObject c = ownCard(r);
            remove("cards", x -> x == c);
            if (b(c, "is_default")) all("cards", x -> i(x, "user_id") == i(c, "user_id")).stream().findFirst().ifPresent(x -> x.addProperty("is_default", true));
            return data(null);
        });
        on("POST /api/v1/card/set-default/{}", r -> {
            JsonObject c = ownCard(r);
            all("cards", x -> i(x, "user_id") == i(c, "user_id")).forEach(x -> x.addProperty("is_default", x == c));
            return data(null);
        });
        on("POST /api/v1/card/pay/{}", r -> {
            JsonObject c = ownCard(r);
            if (!b(c, "is_verified")) throw fail(422, "card", "The card is not verified.");
            if (s(c, "disabled_at") != null) throw fail(422, "card", "The card is disabled.");
            return data(topUp(need("users", i(c, "user_id")), bank(s(c, "_pan"), s(c, "expire")), r.num("amount", 0)));
        });
        on("POST /api/v1/card/new", r -> {
            JsonObject u = me(r);
            String t = r.need("token");
            JsonObject pc = first("paycom_cards", x -> t.equals(s(x, "token")));
            if (pc == null || !b(pc, "verify")) throw fail(422, "token", "The card is not verified.");
            String pan = s(pc, "_pan");
            List<String> msgs = new ArrayList<>();
            if (b(pc, "recurrent") && first("cards", c -> i(c, "user_id") == i(u, "id") && pan.equals(s(c, "_pan"))) == null) {
                boolean firstCard = all("cards", c -> i(c, "user_id") == i(u, "id")).isEmpty();
                arr("cards").add(obj("id", nextId("cards"), "user_id", i(u, "id"), "type", pan.startsWith("8600") ? "uzcard" : pan.startsWith("9860") ? "humo" : "visa",
                        "number", mask(pan), "expire", s(pc, "expire"), "is_default", firstCard, "is_verified", true, "disabled_at", null, "_pan", pan));
                msgs.add("The card " + mask(pan) + " is added.");
            }
            int amount = r.num("amount", 0);
            if (amount > 0) for (JsonElement m : topUp(u, bank(pan, s(pc, "expire")), amount)) msgs.add(m.getAsString());
            return data(json(msgs));
        });
        on("POST /api", this::paycom);

        // ---- packages, subscriptions, promo, vouchers ----
        on("GET /api/v1/user/packages", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject p : all("packages", p -> !b(p, "_gold") || "1".equals(r.str("support_gold")))) a.add(packageOut(p, r.user));
            return data(a);
        });
        on("GET /api/v1/user/google-packages", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject p : all("packages", p -> b(p, "_google"))) a.add(packageOut(p, r.user));
            return data(a);
        });
        on("GET /api/v1/user/subscriptions", r -> subscriptions(me(r), false));
        on("GET /api/v1/ums/subscriptions", r -> subscriptions(me(r), true));
        on("POST /api/v1/user/buy-subscription", r -> {
            JsonObject u = me(r);
            checkPin(u, r.str("pincode"));
            int sid = r.num("service_id", 0), days = r.num("period", 0);
            JsonObject p = first("packages", x -> i(x, "service_id") == sid);
            if (p == null) throw fail(422, "service_id", "Unknown package.");
            boolean promo = r.num("is_promo", 0) == 1;
            if (promo && ints(u, "_promo_used").contains(sid)) throw fail(422, "is_promo", "The promo period is already used.");
            JsonObject periods = p.getAsJsonObject(promo ? "promo_periods" : "periods");
            if (periods == null || !periods.has(String.valueOf(days))) throw fail(422, "period", "Unknown period.");
            int price = periods.get(String.valueOf(days)).getAsInt();
            String code = r.str("promocode");
            if (code != null && !code.isEmpty()) {
                JsonObject v = voucher(code);
                if (i(v, "discount") <= 0 || !ints(v, "services").contains(sid)) throw fail(422, "promocode", "The promo code does not apply to this package.");
                price -= price * i(v, "discount") / 100;
            }
            charge(u, price);
            if (promo) addInt(u, "_promo_used", sid);
            return data(subOut(subscribe(u, sid, days, r.num("auto_renew", 0) == 1 && !promo, false)));
        });
        on("POST /api/v1/promo/get", r -> {
            JsonObject u = me(r);
            int sid = r.num("service_id", 0);
            JsonObject p = first("packages", x -> i(x, "service_id") == sid);
            if (p == null || !p.has("promo_periods") || p.getAsJsonObject("promo_periods").size() == 0) throw fail(422, "service_id", "This package has no promo period.");
            if (ints(u, "_promo_used").contains(sid)) throw fail(422, "service_id", "The promo period is already used.");
            Map.Entry<String, JsonElement> e = p.getAsJsonObject("promo_periods").entrySet().iterator().next();
            charge(u, e.getValue().getAsInt());
            addInt(u, "_promo_used", sid);
            return data(subOut(subscribe(u, sid, Integer.parseInt(e.getKey()), false, false)));
        });
        on("GET /api/v1/promo/available", r -> {
            JsonObject u = me(r);
            int sid = r.num("service_id", 0);
            JsonObject p = first("packages", x -> i(x, "service_id") == sid);
            // packageOut leaves no promo periods once the user has used the promo
            JsonObject periods = p == null ? null : packageOut(p, u).getAsJsonObject("promo_periods");
            if (periods == null || periods.size() == 0) return data(null);
            Map.Entry<String, JsonElement> e = periods.entrySet().iterator().next();
            return data(obj("service", serviceOut(sid), "days", Integer.parseInt(e.getKey()), "price", e.getValue().getAsInt()));
        });
        on("POST /api/v1/subscription/change-auto-renew/{}", r -> {
            JsonObject u = me(r), sub = need("subscriptions", r.v(0));
            if (i(sub, "user_id") != i(u, "id")) throw fail(403, "This subscription belongs to another user.");
            checkPin(u, r.str("pincode"));
            sub.addProperty("auto_renew", r.num("enabled", 0) == 1);
            if (r.str("reason") != null) sub.addProperty("_cancel_reason", r.str("reason"));
            return data(subOut(sub));
        });
        on("POST /api/v1/voucher/check-discount", r -> {
            me(r);
            JsonObject v = voucher(r.need("code"));
            if (i(v, "discount") <= 0) throw fail(422, "code", "This code is not a discount code.");
            return data(obj("code", s(v, "code"), "services", v.get("services"), "discount", i(v, "discount")));
        });
        on("POST /api/v1/voucher/activate", r -> {
            JsonObject u = me(r), v = voucher(r.need("code"));
            if (i(v, "discount") > 0) throw fail(422, "code", "This is a discount code: enter it when buying a subscription.");
            if (b(v, "_used")) throw fail(422, "code", "This code is already activated.");
            List<String> msgs = new ArrayList<>();
            if (i(v, "amount") > 0) {
                u.addProperty("balance", balance(u) + i(v, "amount"));
                msgs.add("The balance is topped up by " + i(v, "amount") + " " + s(u, "balance_currency") + ".");
            }
            if (i(v, "service_id") > 0) {
                subscribe(u, i(v, "service_id"), i(v, "days"), false, false);
                msgs.add("The subscription \"" + s(byId("services", i(v, "service_id")), "name") + "\" is activated for " + i(v, "days") + " days.");
            }
            v.addProperty("_used", true);
            v.addProperty("_used_by", i(u, "id"));
            return data(obj("messages", msgs));
        });
        on("GET /api/v1/ums/packages", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject p : all("ums_packages", x -> true)) a.add(obj("service", serviceOut(i(p, "service_id")), "periods", p.get("periods"), "currency", s(p, "currency")));
            return data(a);
        });
        on("POST /api/v1/ums/buy-package", r -> {
            JsonObject u = me(r);
            if (!b(u, "is_ums_user")) throw fail(403, "Operator packages are for the operator's subscribers only.");
            int sid = r.num("service_id", 0), days = r.num("period", 0);
            JsonObject p = first("ums_packages", x -> i(x, "service_id") == sid);
            JsonObject per = p == null ? null : first0(p.getAsJsonArray("periods"), days);
            if (per == null) throw fail(422, "period", "Unknown package or period.");
            charge(u, i(per, "cost"));
            subscribe(u, sid, days, false, true);
            return data(obj("messages", List.of("The package is activated for " + days + " days.")));
        });

        // ---- movie rent and purchase ----
        on("GET /api/v1/movie/rents", r -> {
            JsonObject u = me(r);
            Integer mid = r.intOrNull("id");
            long t = System.currentTimeMillis();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject x : all("rents", x -> i(x, "user_id") == i(u, "id") && (mid == null || (i(x, "movie_id") == mid && (s(x, "expired_at") == null || ms(x, "expired_at") > t)))))
                out.add(rentOut(x));
            JsonObject res = mid == null ? page(out, r, 20) : data(list(out));
            res.getAsJsonObject("meta").add("pincode", json(s(u, "pincode")));
            return res;
        });
        on("POST /api/v1/movie/buy/{}", r -> {
            JsonObject u = me(r), m = need("movies", r.v(0));
            checkPin(u, r.str("pincode"));
            String type = r.need("type");
            int price = i(m, "tvod".equals(type) ? "tvod_price" : "est".equals(type) ? "est_price" : "none");
            if (price <= 0) throw fail(422, "type", "The movie can't be bought this way.");
            JsonObject rent = activeRent(u, i(m, "id"));
            if (rent != null && ("est".equals(s(rent, "type")) || "tvod".equals(type))) throw fail(422, "type", "The movie is already available to you.");
            charge(u, price);
            JsonObject x = obj("id", nextId("rents"), "type", type, "price", price, "user_id", i(u, "id"), "movie_id", i(m, "id"),
                    "expired_at", "tvod".equals(type) ? fmt(System.currentTimeMillis() + i(m, "tvod_days") * 86_400_000L) : null, "created_at", now());
            arr("rents").add(x);
            return data(rentOut(x));
        });
    }

    /** Paycom's cards JSON-RPC: cards.create, cards.get_verify_code, cards.verify; errors come back with HTTP 200. */
    private JsonElement paycom(Req r) {
        JsonObject rq = r.json == null ? new JsonObject() : r.json, params = rq.has("params") ? rq.getAsJsonObject("params") : new JsonObject();
        JsonObject res = obj("jsonrpc", "2.0", "id", rq.get("id"));
        String merchant = r.headers.getFirst("X-Auth");
        boolean known = db.getAsJsonObject("payment_systems").getAsJsonArray("systems").asList().stream().anyMatch(x -> merchant != null && merchant.equals(s(x.getAsJsonObject(), "merchant_id")));
        try {
            if (!known) throw rpc(-32504, "Insufficient privilege to perform this method.");
            switch (String.valueOf(s(rq, "method"))) {
                case "cards.create" -> {
                    JsonObject card = params.getAsJsonObject("card");
                    String pan = s(card, "number").replaceAll("\\D", ""), exp = expire(s(card, "expire"));
                    JsonObject bank = first("bank_cards", x -> pan.equals(s(x, "number")) && exp.equals(s(x, "expire")));
                    if (bank == null) throw rpc(-31300, "Card not found.");
                    JsonObject pc = obj("token", token(), "_pan", pan, "number", mask(pan), "expire", exp, "recurrent", b(params, "save"), "verify", false);
                    arr("paycom_cards").add(pc);
                    res.add("result", obj("card", pc));
                }
                case "cards.get_verify_code" -> {
                    JsonObject pc = paycomCard(s(params, "token"));
                    JsonObject bank = first("bank_cards", x -> s(pc, "_pan").equals(s(x, "number")));
                    String c = code(6);
                    pc.addProperty("_code", c);
                    send(s(bank, "phone"), "paycom_card_verify", c);
                    res.add("result", obj("sent", true, "phone", maskPhone(s(bank, "phone")), "wait", 60000));
                }
                case "cards.verify" -> {
                    JsonObject pc = paycomCard(s(params, "token"));
                    if (s(pc, "_code") == null || !String.valueOf(s(params, "code")).equals(s(pc, "_code"))) throw rpc(-31103, "Wrong verification code.");
                    pc.remove("_code");
                    pc.addProperty("verify", true);
                    res.add("result", obj("card", pc));
                }
                default -> throw rpc(-32601, "Method not found.");
            }
        } catch (Fail f) {
            res.add("error", f.code == 200 ? f.body : obj("code", -31050, "message", s(f.body, "error"), "data", null));
        }
        return res;
    }

    private static Fail rpc(int code, String msg) { return new Fail(200, obj("code", code, "message", msg, "data", null)); }

    private JsonObject paycomCard(String token) {
        JsonObject pc = first("paycom_cards", x -> token != null && token.equals(s(x, "token")));
        if (pc == null) throw rpc(-31400, "Card token not found.");
        return pc;
    }

    private static String expire(String e) {
        String d = e.replaceAll("\\D", "");
        if (d.length() != 4 || Integer.parseInt(d.substring(0, 2)) < 1 || Integer.parseInt(d.substring(0, 2)) > 12) throw fail(422, "expire", "The expiry date must look like MM/YY.");
        return d.substring(0, 2) + "/" + d.substring(2);
    }

    private static String mask(String pan) { return pan.length() < 10 ? pan : pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4); }
    private static String maskPhone(String p) { return p == null || p.length() < 6 ? p : p.substring(0, 6) + "*****" + p.substring(p.length() - 2); }

    private JsonObject bank(String pan, String exp) {
        if (pan == null || pan.length() != 16) throw fail(422, "number", "The card number must be 16 digits.");
        JsonObject bank = first("bank_cards", x -> pan.equals(s(x, "number")) && exp.equals(s(x, "expire")));
        if (bank == null) throw fail(422, "number", "The card is not found or the expiry date is wrong.");
        return bank;
    }

    private JsonObject smsCode(JsonObject card, JsonObject bank) {
        String c = code(6);
        card.addProperty("_code", c);
        send(s(bank, "phone"), "card_verify", c);
        return obj("sent", true, "phone", maskPhone(s(bank, "phone")), "wait", 60);
    }

    private JsonObject ownCard(Req r) {
        JsonObject u = me(r), c = need("cards", r.v(0));
        if (i(c, "user_id") != i(u, "id")) throw fail(403, "This card belongs to another user.");
        return c;
    }

    /** Moves money from the bank card to the user's balance. */
    private JsonArray topUp(JsonObject u, JsonObject bank, int amount) {
        if (amount <= 0) throw fail(422, "amount", "The amount must be above zero.");
        if (i(bank, "funds") < amount) throw fail(422, "amount", "Insufficient funds on the card.");
        bank.addProperty("funds", i(bank, "funds") - amount);
        u.addProperty("balance", balance(u) + amount);
        arr("payments").add(obj("user_id", i(u, "id"), "card", mask(s(bank, "number")), "amount", amount, "created_at", now()));
        JsonArray a = new JsonArray();
        a.add("The balance is topped up by " + amount + " " + s(u, "balance_currency") + ".");
        return a;
    }

    private JsonObject voucher(String code) {
        String c = code.trim().toUpperCase(Locale.ROOT);
        JsonObject v = first("vouchers", x -> c.equals(String.valueOf(s(x, "code")).toUpperCase(Locale.ROOT)));
        if (v == null || ms(v, "expired_at") < System.currentTimeMillis()) throw fail(422, "code", "The code is not valid.");
        return v;
    }

    private JsonObject serviceOut(int id) {
        JsonObject s = need("services", id).deepCopy();
        s.add("image", obj("url_small", "/img/service-" + id + "-200x120.png"));
        s.add("mobile_image", obj("url_small", "/img/service-m-" + id + "-200x120.png"));
        return s;
    }

    private JsonObject packageOut(JsonObject p, JsonObject user) {
        JsonObject o = p.deepCopy();
        JsonObject svc = serviceOut(i(p, "service_id"));
        o.add("service", svc);
        o.addProperty("name", s(svc, "name"));
        o.addProperty("description", s(svc, "description"));
        o.add("image", svc.get("image"));
        if (user != null && ints(user, "_promo_used").contains(i(p, "service_id"))) o.add("promo_periods", new JsonObject());
        return o;
    }

    private JsonObject subscriptions(JsonObject u, boolean ums) {
        long t = System.currentTimeMillis();
        JsonArray a = new JsonArray();
        for (JsonObject x : all("subscriptions", x -> i(x, "user_id") == i(u, "id") && b(x, "_ums") == ums && ms(x, "expired_at") > t)) a.add(subOut(x));
        return data(a, obj("pincode", s(u, "pincode")));
    }

    private JsonObject subscribe(JsonObject u, int sid, int days, boolean autoRenew, boolean ums) {
        long t = System.currentTimeMillis();
        JsonObject sub = first("subscriptions", x -> i(x, "user_id") == i(u, "id") && i(x, "service_id") == sid && ms(x, "expired_at") > t);
        if (sub == null) arr("subscriptions").add(sub = obj("id", nextId("subscriptions"), "user_id", i(u, "id"), "service_id", sid, "expired_at", fmt(t), "_ums", ums));
        sub.addProperty("expired_at", fmt(ms(sub, "expired_at") + days * 86_400_000L));
        sub.addProperty("auto_renew", autoRenew);
        return sub;
    }

    private JsonObject subOut(JsonObject sub) { return obj("id", i(sub, "id"), "auto_renew", b(sub, "auto_renew"), "expired_at", s(sub, "expired_at"), "service", serviceOut(i(sub, "service_id"))); }

    private JsonObject rentOut(JsonObject x) {
        JsonObject o = x.deepCopy();
        o.add("movie", movieOut(need("movies", i(x, "movie_id"))));
        return o;
    }

    private static void addInt(JsonObject o, String k, int v) {
        if (!o.has(k)) o.add(k, new JsonArray());
        o.getAsJsonArray(k).add(v);
    }

    private static JsonObject first0(JsonArray a, int period) {
        for (JsonElement e : a) if (Base.i(e.getAsJsonObject(), "period") == period) return e.getAsJsonObject();
        return null;
    }
}
