/*
 * Throttles Realtime Database REST reads for the customer screens by caching response bodies per
 * client and path for a short, path-dependent time, and by merging concurrent identical reads into
 * one request. Callers go through read or profile, which pick a lifetime and route to cached or
 * straight to raw. raw calls the client's getRaw through a proxy callback, and deliver hands each
 * result to the caller's callback on the main thread. A revision counter shared with invalidate
 * keeps stale reads out of the cache.
 */
package id.biz.satset.delivery;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class CustomerBandwidth {
    /**
     * Cached response body, with the wall-clock time in milliseconds at which it was stored;
     * cached compares that time against a TTL.
     */
    static class Entry { long at; String body; }
    static interface Reply { void call(boolean ok, String body); }
    /**
     * Keyed by client identity, path and revision. Insertion order lets cached evict the oldest
     * entries once there are more than 96. Also serves as the lock for FLIGHT and orderRevision.
     */
    static final Map<String, Entry> CACHE = new LinkedHashMap<>();
    /**
     * Reads in progress, keyed like CACHE, each holding the replies waiting on that read. The
     * first caller creates the list and the completed read removes it.
     */
    static final Map<String, List<Reply>> FLIGHT = new HashMap<>();
    /**
     * Part of every cache key, so after invalidate bumps it, new reads use fresh keys and reads
     * started earlier are not stored.
     */
    static long orderRevision = 0L;
    /**
     * Combines object identity with the public uid and token fields so that different clients or
     * sessions get separate entries; any reflection failure yields an empty string.
     */
    static String owner(Object fb) { try { return System.identityHashCode(fb) + "|" + fb.getClass().getField("uid").get(fb) + "|" + fb.getClass().getField("token").get(fb); } catch (Exception ex) { return ""; } }
    public static String url(String path, String token) { try { int q = path.indexOf('?'); String item = q < 0 ? path : path.substring(0, q); String cond = q < 0 ? "" : path.substring(q + 1); String key = item.startsWith("/") ? item : "/" + item; return "https://rtdb.example" + key + ".json?auth=" + URLEncoder.encode(token, "UTF-8") + (cond.isEmpty() ? "" : "&" + cond); } catch (Exception ex) { throw new IllegalArgumentException("Invalid Firebase path", ex); } }
    /**
     * The REST filter takes JSON string literals, so field and value are quoted and then
     * URL-encoded; e.g. status and NEW become "status" and "NEW".
     */
    static String query(String field, String value) { try { return "/orders?orderBy=" + URLEncoder.encode(JSONObject.quote(field), "UTF-8") + "&equalTo=" + URLEncoder.encode(JSONObject.quote(value), "UTF-8"); } catch (Exception ex) { throw new IllegalArgumentException("Invalid Firebase query", ex); } }
    /**
     * Invokes the caller's Done.call on the main looper. Lookup and invocation errors are
     * swallowed, so in that case the callback never runs.
     */
    static void deliver(Object cb, boolean ok, String body) { try { Class<?> done = Class.forName("id.biz.satset.delivery.FirebaseRest$Done"); new Handler(Looper.getMainLooper()).post(() -> { try { done.getMethod("call", boolean.class, String.class).invoke(cb, ok, body); } catch (Exception ignored) { } }); } catch (Exception ignored) { } }
    /**
     * Wraps the Reply in a dynamic Done proxy that also answers the Object methods itself. If
     * getRaw cannot be looked up or invoked, the reply gets false and a connection message
     * synchronously.
     */
    static void raw(Object fb, String path, Reply reply) { try { Class<?> done = Class.forName("id.biz.satset.delivery.FirebaseRest$Done"); Object callback = Proxy.newProxyInstance(done.getClassLoader(), new Class[] { done }, (proxy, method, args) -> { if (method.getName().equals("call")) { reply.call((Boolean) args[0], (String) args[1]); return null; } if (method.getName().equals("toString")) return "BandwidthCallback"; if (method.getName().equals("hashCode")) return System.identityHashCode(proxy); if (method.getName().equals("equals")) return proxy == args[0]; return null; }); fb.getClass().getMethod("getRaw", String.class, done).invoke(fb, path, callback); } catch (Exception ex) { reply.call(false, "Koneksi belum dapat dibuka."); } }
    // Concurrent requests for the same key share one network read; results are dropped if the cache was invalidated meanwhile.
    static void cached(Object fb, String path, long ttl, Reply reply) { long bump; String scope; String hit; boolean waiting = false; synchronized (CACHE) { bump = orderRevision; scope = owner(fb) + "|" + path + "#" + bump; Entry e = CACHE.get(scope); if (e != null && System.currentTimeMillis() - e.at < ttl) { hit = e.body; } else if (FLIGHT.containsKey(scope)) { FLIGHT.get(scope).add(reply); hit = null; waiting = true; } else { ArrayList<Reply> waiters = new ArrayList<>(); waiters.add(reply); FLIGHT.put(scope, waiters); hit = null; } } if (hit != null) { reply.call(true, hit); return; } if (waiting) return; raw(fb, path, (ok, body) -> { List<Reply> waiters; synchronized (CACHE) { if (ok && bump == orderRevision) { Entry next = new Entry(); next.at = System.currentTimeMillis(); next.body = body; CACHE.put(scope, next); while (CACHE.size() > 96) CACHE.remove(CACHE.keySet().iterator().next()); } waiters = FLIGHT.remove(scope); } if (waiters != null) for (Reply item : waiters) item.call(ok, body); }); }
    /**
     * An order counts as terminal if its upper-cased status contains CANCEL (e.g.
     * cancelled_by_user), matches one of the listed final statuses exactly, or has either spelling
     * of the cancelled flag set to true.
     */
    static boolean ended(JSONObject order) { String status = order.optString("status").toUpperCase(Locale.ROOT); return status.contains("CANCEL") || Arrays.asList(new String[] { "DONE", "COMPLETED", "DELIVERED", "FINISHED", "REJECTED", "EXPIRED" }).contains(status) || order.optBoolean("cancelled") || order.optBoolean("canceled"); }
    /**
     * A missing body, or the literal null returned for an absent node, becomes an empty object
     * instead of a parse error.
     */
    static JSONObject object(String body) throws Exception { return body != null && !body.trim().equals("null") ? new JSONObject(body) : new JSONObject(); }
    /**
     * Lifetime by path: driver and merchant data 30 s; orders, driver locations and order queries
     * 3 s; chats 2 s. Any other path gets 0 and bypasses the cache. Query paths need their own
     * check because /orders?orderBy= does not start with /orders/.
     */
    public static void read(Object fb, String path, Object cb) { long ttl = path.startsWith("/drivers/") || path.equals("/merchants") ? 30000L : path.startsWith("/orders/") || path.startsWith("/driverLocations/") || path.startsWith("/orders?orderBy=") ? 3000L : path.startsWith("/chats/") ? 2000L : 0L; if (ttl > 0L) cached(fb, path, ttl, (ok, body) -> deliver(cb, ok, body)); else raw(fb, path, (ok, body) -> deliver(cb, ok, body)); }
    /**
     * Same caching as read, but with a fixed two-minute lifetime for any path.
     */
    public static void profile(Object fb, String path, Object cb) { cached(fb, path, 120000L, (ok, body) -> deliver(cb, ok, body)); }
    /**
     * Clearing alone would let an in-flight read refill the cache with old data; raising the
     * revision makes that read skip the store when it completes.
     */
    public static void invalidate(String reason) { synchronized (CACHE) { orderRevision++; CACHE.clear(); } }
}
