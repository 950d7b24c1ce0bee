// Stand-in (not the real services): the hosts beside the database that Backend serves — the auth
// service, the worker (its database envelope, computed order paths, admin control, wallet that
// stays unpaid, PIN, Muslimah eligibility, chat receipts, catalog, promo quotes, store loyalty),
// routes, the geocoder and the payment sandbox page. All of it works on Backend's one JSON tree.
package id.biz.satset.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method answers one host and returns a Backend.Reply, and they all share the tree
 * through Backend.get, set and op. In the worker, the database envelope is first checked by
 * allowed, then tried against computed, and only when computed returns null does it fall to a
 * plain Backend.op. The order paths, the PIN creation and the loyalty count are each done while
 * holding the Backend.class lock.
 */
final class Services {
    static final Pattern ORDER_PART = Pattern.compile("orders/([A-Za-z0-9_-]{1,160})/(retry|destinationChange|shoppingChange572|customerTrack324|customerProofs324|driverLocation288)");

    static Backend.Reply json(int code, Object value) { return new Backend.Reply(code, Backend.text(value)); }

    static Backend.Reply error(int code, String message) throws Exception { return json(code, new JSONObject().put("error", message)); }

    // ---- auth.example: the Firebase-Auth-REST-like sign-in with a Google ID token ----

    static Backend.Reply auth(String path, String body) throws Exception {
        if (path.endsWith("/accounts:signInWithIdp")) {
            JSONObject ask = new JSONObject(body);
            Map<String, String> post = Backend.form(ask.optString("postBody"));
            JSONObject google;
            try { google = Backend.claims(post.get("id_token")); } catch (Exception e) { return authError("INVALID_IDP_RESPONSE"); }
            if (!"google.com".equals(post.get("providerId")) || google.optString("sub").isEmpty()) return authError("INVALID_IDP_RESPONSE");
            // Firebase gives an account a random uid. This stub derives it instead: "G" plus the
            // first 27 hex digits of the SHA-256 of the Google sub. The same Google account
            // therefore always gets the same 28-character uid, and a second sign-in finds the same
            // data in the tree.
            String uid = "G" + hex(google.getString("sub")).substring(0, 27), email = google.optString("email");
            String linking = ask.optString("idToken");
            if (!linking.isEmpty() && !uid.equals(Backend.user(linking))) return authError("FEDERATED_USER_ID_ALREADY_LINKED");
            String refresh = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            Backend.REFRESH.put(refresh, new String[] {uid, email});
            return json(200, new JSONObject().put("kind", "identitytoolkit#VerifyAssertionResponse").put("federatedId", "https://accounts.google.com/" + google.getString("sub"))
                    .put("providerId", "google.com").put("localId", uid).put("email", email).put("emailVerified", google.optBoolean("email_verified"))
                    .put("displayName", google.optString("name")).put("idToken", Backend.idToken(uid, email)).put("refreshToken", refresh).put("expiresIn", "3600"));
        }
        if (path.endsWith("/token")) {
            Map<String, String> form = Backend.form(body);
            String[] who = Backend.REFRESH.get(String.valueOf(form.get("refresh_token")));
            if (!"refresh_token".equals(form.get("grant_type"))) return authError("INVALID_GRANT_TYPE");
            if (who == null) return authError("INVALID_REFRESH_TOKEN");
            String id = Backend.idToken(who[0], who[1]);
            return json(200, new JSONObject().put("access_token", id).put("expires_in", "3600").put("token_type", "Bearer")
                    .put("refresh_token", form.get("refresh_token")).put("id_token", id).put("user_id", who[0]).put("project_id", "satset"));
        }
        return error(404, "Not found");
    }

    static Backend.Reply authError(String code) throws Exception {
        return json(400, new JSONObject().put("error", new JSONObject().put("code", 400).put("message", code).put("status", "INVALID_ARGUMENT")));
    }

    static String hex(String s) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b));
        return out.toString();
    }

    // ---- the worker: worker.example, payments.example, api.orders.example ----

    static Backend.Reply worker(HttpExchange ex, String method, String path, Map<String, String> q, String body) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String uid = Backend.user(auth == null ? null : auth.replaceFirst("^Bearer ", ""));
        if (uid == null) return error(401, "Permission denied");
        if (!path.startsWith("/v1/")) return error(404, "Not found");
        String p = path.substring(4);
        if (p.equals("database")) {
            JSONObject e = new JSONObject(body);
            String m = e.getString("method"), at = e.getString("path"), role = e.optString("role");
            Map<String, String> query = new HashMap<>();
            JSONObject given = e.optJSONObject("query");
            if (given != null) for (Iterator<String> it = given.keys(); it.hasNext();) { String k = it.next(); query.put(k, given.getString(k)); }
            String data = e.has("body") ? Backend.text(e.get("body")) : null;
            String[] r = allowed(uid, role, m, at) ? computed(m, at, data, uid) : new String[] {"403", "{\"error\":\"Permission denied\"}", null};
            if (r == null) r = Backend.op(m, at, data, query, null);
            return json(200, new JSONObject().put("code", Integer.parseInt(r[0])).put("body", r[1]).put("serverNow", System.currentTimeMillis()).put("etag", r.length > 2 && r[2] != null ? r[2] : JSONObject.NULL));
        }
        if (p.equals("app/control")) return json(200, new JSONObject().put("settings", Backend.get("controlSettings")).put("serverNow", System.currentTimeMillis()));
        if (p.equals("customer/muslimah/eligibility")) {
            if (method.equals("PUT")) Backend.set("customerAccounts/" + uid + "/gender", new JSONObject(body).getString("gender"));
            String gender = String.valueOf(Backend.get("customerAccounts/" + uid + "/gender"));
            // available: the Admin's switch for the service; eligible: the account is a woman's
            return json(200, new JSONObject().put("confirmed", true).put("contract", 660).put("uid", uid).put("gender", gender.equals("null") ? "unknown" : gender)
                    .put("eligible", gender.equals("female")).put("available", Boolean.TRUE.equals(Backend.get("controlSettings/services/muslimah"))));
        }
        if (p.equals("customer/chat/receipt")) {
            JSONObject r = new JSONObject(body);
            String order = r.getString("orderId");
            JSONArray ids = r.getJSONArray("messageIds");
            for (int i = 0; i < ids.length(); i++) if (Backend.get("orders/" + order + "/messages/" + ids.getString(i)) != null) {
                String at = "orders/" + order + "/messages/" + ids.getString(i) + "/customerReceipt/";
                if (Backend.get(at + "deliveredAt") == null) Backend.set(at + "deliveredAt", System.currentTimeMillis());
                if (r.optBoolean("read")) Backend.set(at + "readAt", System.currentTimeMillis());
            }
            return json(200, new JSONObject().put("confirmed", true).put("contract", 685).put("uid", uid).put("orderId", order).put("messageIds", ids));
        }
        Matcher pin = Pattern.compile("orders/([A-Za-z0-9_-]{1,160})/pin").matcher(p);
        if (pin.matches()) {
            if (Backend.get("orders/" + pin.group(1)) == null) return error(404, "Pesanan tidak ditemukan.");
            synchronized (Backend.class) {
                if (Backend.get("orders/" + pin.group(1) + "/pin") == null) Backend.set("orders/" + pin.group(1) + "/pin", String.format(Locale.ROOT, "%06d", Backend.RANDOM.nextInt(1000000)));
            }
            return json(200, new JSONObject().put("pin", Backend.get("orders/" + pin.group(1) + "/pin")));
        }
        String[] r = computed(method, p, body, uid);
        if (r == null) r = Backend.op(method, p, body, q, null);
        return new Backend.Reply(Integer.parseInt(r[0]), r[1]);
    }

    /** What SecureTransport186 sends to the worker; only the database secret may act as admin. */
    static boolean allowed(String uid, String role, String method, String path) {
        return role.equals("admin") ? uid.equals("admin")
                : path.startsWith("customerPaymentsV241/") || path.startsWith("customerTopupsV241/") || path.startsWith("customerPresenceV203/")
                || path.equals("orders") || path.startsWith("orders/")
                || role.equals("customer") && method.equals("GET") && (path.startsWith("drivers/") || path.startsWith("driverReviews/"))
                || role.equals("driver") && method.equals("GET") && path.startsWith("drivers/");
    }

    static boolean ended(JSONObject order) {
        String s = order.optString("status").toUpperCase(Locale.ROOT);
        return s.contains("CANCEL") || s.matches("DONE|COMPLETED|DELIVERED|FINISHED|REJECTED|EXPIRED");
    }

    static String[] ok(Object value) { return new String[] {"200", Backend.text(value), null}; }

    static String[] fail(int code, String message) throws Exception { return new String[] {String.valueOf(code), new JSONObject().put("error", message).toString(), null}; }

    /** The worker's paths that are worked out from the tree, or null for a plain tree operation. */
    static String[] computed(String method, String path, String body, String uid) throws Exception {
        Matcher m = ORDER_PART.matcher(path);
        if (m.matches()) synchronized (Backend.class) {
            String id = m.group(1), base = "orders/" + id;
            if (!(Backend.get(base) instanceof JSONObject)) return fail(404, "Pesanan tidak ditemukan.");
            JSONObject order = new JSONObject(Backend.get(base).toString());
            switch (m.group(2)) {
                case "customerTrack324": return ok(new JSONObject().put("order", order));
                case "driverLocation288": {
                    Object d = Backend.get("drivers/" + order.optString("driverUid", "-"));
                    if (!(d instanceof JSONObject) || order.optString("driverUid").isEmpty()) return ok(null);
                    JSONObject driver = (JSONObject) d;
                    return ok(new JSONObject().put("lat", driver.opt("lat")).put("lon", driver.opt("lon")).put("timestamp", driver.opt("locationUpdatedAt"))
                            .put("accuracy", driver.opt("accuracy")).put("heading", driver.opt("heading")));
                }
                case "customerProofs324": {
                    JSONObject out = new JSONObject().put("orderId", id), proofs = order.optJSONObject("proofs152");
                    if (proofs != null) for (Iterator<String> it = proofs.keys(); it.hasNext();) {
                        String stage = it.next();
                        JSONObject proof = proofs.optJSONObject(stage);
                        if (proof == null || proof.optString("imageRef").isEmpty()) continue;
                        Object image = Backend.get(proof.getString("imageRef"));
                        if (image instanceof JSONObject) image = ((JSONObject) image).optString("imageBase64", ((JSONObject) image).optString("dataUrl"));
                        if (image != null) out.put(stage, new JSONObject().put("sha256", proof.opt("sha256")).put("imageBase64", image).put("uploadedAt", proof.optLong("uploadedAt", order.optLong("createdAt"))));
                    }
                    return ok(out);
                }
                case "retry": {
                    if (!ended(order)) return fail(409, "Pesanan masih berjalan.");
                    JSONObject again = new JSONObject(order.toString());
                    for (String k : new String[] {"driverUid", "driverName", "driverPlate", "driverPhone", "driverWhatsapp", "driverLat", "driverLon", "driverVehicle", "driverPhoto",
                            "acceptedAt", "cancelledAt", "cancelReason", "completedAt", "messages", "issues", "proofs152", "customerRating", "customerComment", "customerReview",
                            "ratingUpdatedAt", "pin", "shoppingChange572", "destinationChange", "retriedAs"}) again.remove(k);
                    String next = "SST-" + UUID.randomUUID().toString().replace("-", "");
                    again.put("id", next).put("status", "SEARCHING").put("createdAt", System.currentTimeMillis()).put("retryOf", id);
                    Backend.set("orders/" + next, again);
                    Backend.set(base + "/retriedAs", next);
                    return ok(again);
                }
                case "destinationChange": {
                    if (ended(order)) return fail(409, "Pesanan sudah selesai.");
                    JSONObject change = new JSONObject(body);
                    for (String k : new String[] {"to", "dropoffLat", "dropoffLon"}) if (change.has(k)) order.put(k, change.get(k));
                    order.put("destinationChange", new JSONObject(body).put("status", "APPLIED").put("appliedAt", System.currentTimeMillis()));
                    Backend.set(base, order);
                    return ok(new JSONObject().put("order", order).put("destinationChange", order.get("destinationChange")));
                }
                case "shoppingChange572": {
                    JSONObject ask = new JSONObject(body), change = order.optJSONObject("shoppingChange572");
                    String operation = ask.optString("operation");
                    if (ended(order)) return fail(409, "Pesanan sudah selesai.");
                    if (operation.equals("propose")) change = new JSONObject(body).put("id", ask.optString("requestId")).put("status", "PENDING").put("createdAt", System.currentTimeMillis());
                    else if (change == null || !"PENDING".equals(change.optString("status")) || !change.optString("id").equals(ask.optString("proposalId"))
                            || change.optLong("expiresAt") <= System.currentTimeMillis())
                        return new String[] {"409", new JSONObject().put("error", new JSONObject().put("message", "Perubahan belanja sudah tidak berlaku.")).toString(), null};
                    else if (operation.equals("accept") || operation.equals("reject"))
                        change.put("status", operation.equals("accept") ? "ACCEPTED" : "REJECTED").put("respondedAt", System.currentTimeMillis());
                    else return fail(400, "Operasi tidak dikenal.");
                    order.put("shoppingChange572", change);
                    Backend.set(base, order);
                    return ok(new JSONObject().put("order", order).put("proposal", change));
                }
            }
        }
        if (path.startsWith("customerCatalog355/")) return Backend.op("GET", path.substring(19), null, new HashMap<>(), null);
        if (path.equals("promoSync140")) return promo(new JSONObject(body), uid);
        if (path.matches("customerMerchantV277/loyalty(Claim)?")) return loyalty(path.endsWith("Claim") ? new JSONObject(body) : null, uid);
        Matcher wallet = Pattern.compile("(customerPaymentsV241|customerTopupsV241)/([A-Za-z0-9_-]{1,160})(?:/(\\d+|reconcile))?").matcher(path);
        if (wallet.matches()) return wallet(method, wallet.group(1), wallet.group(2), wallet.group(3), body, uid);
        return null;
    }

    /**
     * The promo of the control settings on a Mart/Food basket: from the minimum subtotal on, the
     * service fee is cut by up to Rp500. A confirm keeps the result for the customer's order.
     */
    static String[] promo(JSONObject ask, String uid) throws Exception {
        JSONObject control = (JSONObject) Backend.get("controlSettings"), promos = control.optJSONObject("promos");
        JSONObject tariff = control.getJSONObject("tariffs").optJSONObject(ask.optString("service", "mart").toLowerCase(Locale.ROOT).contains("food") ? "food" : "mart");
        long now = System.currentTimeMillis(), subtotal = ask.optLong("subtotal"), fee = tariff.optLong("customerServiceFee");
        boolean eligible = promos != null && promos.optBoolean("enabled") && (promos.optLong("endsAt") == 0 || now < promos.optLong("endsAt")) && subtotal >= promos.optLong("minimum");
        long discount = eligible ? Math.min(500, fee) : 0;
        JSONObject out = new JSONObject().put("operation", ask.optString("operation")).put("eligible", eligible).put("title", promos == null ? "" : promos.optString("title"))
                .put("minimum", promos == null ? 0 : promos.optLong("minimum")).put("subtotal", subtotal).put("fee", fee).put("discount", discount).put("total", subtotal + fee - discount);
        if (ask.optString("operation").equals("quote")) return ok(out);
        if (!ask.optString("operation").equals("confirm")) return fail(400, "Operasi tidak dikenal.");
        if (!ask.optString("orderId").matches("[A-Za-z0-9_-]{1,160}")) return fail(400, "Pesanan belum dipilih.");
        Backend.set("customerPromos140/" + uid + "/" + ask.getString("orderId"), out.put("confirmedAt", now));
        return ok(out);
    }

    /** Loyalty per store: a point per completed order of the customer there, a voucher per 5 points. */
    static String[] loyalty(JSONObject claim, String uid) throws Exception {
        synchronized (Backend.class) {
            Object owner = Backend.get("customerAccounts/" + uid + "/customerUid"), all = Backend.get("orders");
            JSONObject stores = new JSONObject();
            if (all instanceof JSONObject) for (Iterator<String> it = ((JSONObject) all).keys(); it.hasNext();) {
                JSONObject o = ((JSONObject) all).optJSONObject(it.next());
                String mid = o == null ? "" : o.optString("merchantUid");
                if (mid.isEmpty() || !o.optString("customerUid").equals(owner) || !o.optString("status").toUpperCase(Locale.ROOT).matches("COMPLETED|DELIVERED|DONE|FINISHED")) continue;
                JSONObject store = stores.optJSONObject(mid);
                Object claimed = Backend.get("customerLoyalty277/" + uid + "/" + mid);
                if (store == null) stores.put(mid, store = new JSONObject().put("name", Backend.get("merchants/" + mid + "/name")).put("target", 5)
                        .put("reward", "Voucher belanja").put("claimed", claimed instanceof Number ? ((Number) claimed).intValue() : 0));
                store.put("points", store.optInt("points") + 1).put("claimable", store.getInt("points") / 5 > store.getInt("claimed"));
            }
            if (claim == null) return ok(new JSONObject().put("merchants", stores));
            String mid = claim.optString("merchantUid");
            JSONObject store = stores.optJSONObject(mid);
            if (store == null || !store.getBoolean("claimable")) return fail(409, "Poin belum cukup untuk diklaim.");
            Backend.set("customerLoyalty277/" + uid + "/" + mid, store.getInt("claimed") + 1);
            Object vouchers = Backend.get("customers/" + owner + "/activeVoucherCount");
            Backend.set("customers/" + owner + "/activeVoucherCount", (vouchers instanceof Number ? ((Number) vouchers).intValue() : 0) + 1);
            store.put("claimed", store.getInt("claimed") + 1).put("claimable", store.getInt("points") / 5 > store.getInt("claimed"));
            return ok(new JSONObject().put("merchants", stores).put("claimedMerchant", mid));
        }
    }

    /** The wallet: a balance of the paid top-ups (this sandbox never pays), methods and invoices. */
    static String[] wallet(String method, String kind, String owner, String tail, String body, String uid) throws Exception {
        if (!owner.equals(uid) && !uid.equals("admin")) return fail(403, "Permission denied");
        Object stored = Backend.get("customerTopupsV241/" + owner);
        JSONObject invoices = stored instanceof JSONObject ? (JSONObject) stored : new JSONObject();
        if (kind.equals("customerPaymentsV241")) {
            long balance = 0;
            for (Iterator<String> it = invoices.keys(); it.hasNext();) {
                JSONObject i = invoices.optJSONObject(it.next());
                if (i != null && "PAID".equals(i.optString("status"))) balance += i.optLong("amount");
            }
            return ok(new JSONObject().put("uid", owner).put("balance", balance).put("currency", "IDR").put("topups", invoices));
        }
        if (tail != null && !tail.equals("reconcile")) {
            long amount = Long.parseLong(tail);
            JSONArray methods = new JSONArray(), offered = (JSONArray) Backend.get("billing/methods");
            for (int i = 0; offered != null && i < offered.length(); i++) {
                JSONObject o = offered.getJSONObject(i);
                methods.put(new JSONObject(o.toString()).put("total", amount + o.optLong("fee")));
            }
            return ok(new JSONObject().put("amount", amount).put("methods", methods));
        }
        JSONObject ask = new JSONObject(body);
        if ("reconcile".equals(tail)) {
            JSONObject invoice = invoices.optJSONObject(ask.optString("reference", "-"));
            if (invoice == null) return fail(404, "Tagihan tidak ditemukan.");
            return ok(new JSONObject().put("reference", invoice.getString("reference")).put("status", invoice.getString("status")).put("paid", "PAID".equals(invoice.getString("status"))));
        }
        long amount = ask.optLong("amount");
        if (amount < 10000 || amount > 1000000) return fail(400, "Isi nominal Rp10.000–Rp1.000.000.");
        String reference = "SST" + System.currentTimeMillis() + Backend.RANDOM.nextInt(1000);
        String url = "https://sandbox.duitku.com/topup/v2/TopUp?reference=" + reference;
        JSONObject invoice = new JSONObject().put("reference", reference).put("amount", amount).put("method", ask.optString("method")).put("status", "UNPAID")
                .put("paymentUrl", url).put("url", url).put("createdAt", System.currentTimeMillis());
        Backend.set("customerTopupsV241/" + owner + "/" + reference, invoice);
        return ok(invoice);
    }

    static Backend.Reply payPage(Map<String, String> q) {
        // A payment sandbox lets a test payment be made. This page only reports the invoice as
        // unpaid and links to nothing. Only letters and digits of the reference are echoed, so
        // "SST1a-2" shows as "SST1a2".
        Backend.Reply r = new Backend.Reply(200, "<!doctype html><meta charset=utf-8><title>Sandbox pembayaran</title><p>Sandbox pembayaran (stand-in): tagihan "
                + String.valueOf(q.get("reference")).replaceAll("[^A-Za-z0-9]", "") + " belum dibayar.</p>");
        r.type = "text/html; charset=utf-8";
        return r;
    }

    // ---- router.project-osrm.org: the driving distance worked out from the coordinates ----

    static Backend.Reply route(String path) throws Exception {
        Matcher m = Pattern.compile("/route/v1/driving/(.+)").matcher(path);
        if (!m.matches()) return json(400, new JSONObject().put("code", "InvalidUrl"));
        List<double[]> points = new ArrayList<>();
        JSONArray waypoints = new JSONArray();
        // OSRM answers a malformed coordinate pair with a 400 error body. Here a pair that does
        // not parse, or has no comma, throws out of this method instead.
        for (String pair : m.group(1).split(";")) {
            String[] c = pair.split(",");
            double lon = Double.parseDouble(c[0]), lat = Double.parseDouble(c[1]);
            points.add(new double[] {lat, lon});
            waypoints.put(new JSONObject().put("location", new JSONArray().put(lon).put(lat)).put("name", ""));
        }
        if (points.size() < 2) return json(400, new JSONObject().put("code", "InvalidQuery"));
        double meters = 0;
        JSONArray legs = new JSONArray();
        for (int i = 1; i < points.size(); i++) {
            // Roads run about 1.3 times the straight line; 30 km/h in town.
            double leg = Math.round(distance(points.get(i - 1), points.get(i)) * 1.3 * 10) / 10.0;
            meters += leg;
            legs.put(new JSONObject().put("distance", leg).put("duration", Math.round(leg / 8.33 * 10) / 10.0).put("summary", "").put("steps", new JSONArray()));
        }
        // Only the path is read, so query options such as overview or geometries have no effect.
        // The route carries no geometry field, although OSRM includes one by default.
        JSONObject route = new JSONObject().put("distance", meters).put("duration", Math.round(meters / 8.33 * 10) / 10.0).put("weight", meters).put("legs", legs);
        return json(200, new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(route)).put("waypoints", waypoints));
    }

    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // ---- photon.komoot.io: search and reverse over stubs/places.json ----

    static Backend.Reply geocode(String path, Map<String, String> q) throws Exception {
        // places.json is read again on every request, so edits to it show up without a restart. A
        // missing file throws out of this method.
        JSONArray places = new JSONObject(new String(Files.readAllBytes(Paths.get(Backend.DIR, "places.json")), StandardCharsets.UTF_8)).getJSONArray("places");
        boolean reverse = path.startsWith("/reverse");
        if (!reverse && !path.startsWith("/api")) return json(404, new JSONObject().put("message", "Not found"));
        String term = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
        double[] near = q.containsKey("lat") && q.containsKey("lon") ? new double[] {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))} : null;
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            String words = (p.optString("name") + " " + p.optString("street") + " " + p.optString("district") + " " + p.optString("city")).toLowerCase(Locale.ROOT);
            boolean match = true;
            // Photon runs a fuzzy full-text search over OpenStreetMap data. Here a place matches
            // only when every word of q appears as a substring of its joined name, street,
            // district and city. An empty q therefore matches every place.
            for (String w : term.split("\\s+")) if (!w.isEmpty() && !words.contains(w)) match = false;
            if (reverse || match) found.add(p);
        }
        if (near != null || reverse) {
            if (near == null) return json(400, new JSONObject().put("message", "lat and lon are required"));
            // Photon uses lat and lon only to bias its ranking. Here the matches are sorted
            // strictly by great-circle distance from that point. A reverse lookup ignores q and
            // returns every place, nearest first, cut to limit (default 10).
            found.sort((a, b) -> Double.compare(distance(near, new double[] {a.optDouble("lat"), a.optDouble("lon")}), distance(near, new double[] {b.optDouble("lat"), b.optDouble("lon")})));
        }
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        JSONArray features = new JSONArray();
        for (JSONObject p : found.subList(0, Math.min(limit, found.size()))) {
            JSONObject props = new JSONObject(p.toString());
            props.remove("lat"); props.remove("lon");
            // The properties are the place's own fields minus lat and lon. To them are added a
            // fixed country, country code and osm_key, and a type of "house" when the place has a
            // street and "locality" otherwise. Photon takes all of these from the matched
            // OpenStreetMap object.
            props.put("country", "Indonesia").put("countrycode", "ID").put("osm_key", "place").put("type", p.has("street") ? "house" : "locality");
            features.put(new JSONObject().put("type", "Feature").put("properties", props)
                    .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(p.getDouble("lon")).put(p.getDouble("lat")))));
        }
        return json(200, new JSONObject().put("type", "FeatureCollection").put("features", features));
    }
}
