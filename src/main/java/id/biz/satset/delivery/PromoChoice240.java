/*
 * Adds an automatic discount to ride-screen pricing quotes and carries it through to the placed
 * order. A screen counts as a ride when its reflective "kirim" field is not true; other screens
 * are forwarded to CustomerPromo. outgoing prices each incoming "quote" and caches it per screen,
 * action answers "promo240" requests from that cache, beforePlace re-checks fare, fee and discount
 * and leaves a checked copy in a thread-local, and apply must then run on the same thread to write
 * that discount into the order. Screen fields, emit and the runtime classes are all reached by
 * reflection, with invocation failures reduced to their cause's message.
 */
package id.biz.satset.delivery;

import android.os.SystemClock;

import id.biz.satset.control.OperationalRuntime;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class PromoChoice240 {
    /**
     * Weak keys let a screen's cached quote vanish once the screen is collected; the synchronized
     * wrapper makes each get and put atomic.
     */
    private static final Map<Object, JSONObject> quotes = Collections.synchronizedMap(new WeakHashMap<Object, JSONObject>());
    /**
     * Holds the checked promo only while Pricing184.apply runs and is removed in a finally block.
     */
    private static final ThreadLocal<JSONObject> pricing = new ThreadLocal<>();
    /**
     * Set by a successful beforePlace and consumed by the next apply on the same thread; errors
     * clear it.
     */
    private static final ThreadLocal<JSONObject> pending = new ThreadLocal<>();

    /**
     * Returns false only for non-ride screens or unknown actions; "voucher" is swallowed on ride
     * screens. Failures are reported back as a "promo240Error" event instead of being thrown.
     */
    public static boolean action(Object screen, String action, String data) {
        if (!ride(screen)) return false;
        if ("voucher".equals(action)) return true;
        if (!"promo240".equals(action)) return false;
        try {
            if (Boolean.TRUE.equals(get(screen, "busy"))) throw new Exception("Tunggu proses pesanan selesai.");
            JSONObject quote = quotes.get(screen);
            if (quote == null) throw new Exception("Hitung rute terlebih dahulu.");
            JSONObject req = new JSONObject(data);
            JSONObject choice = choose(quote, req.optBoolean("enabled"), req.optString("code"));
            save(screen, choice);
            emit(screen, "promo240", choice);
        } catch (Exception e) {
            // A failing emit is ignored so the method still reports the action as handled.
            try { emit(screen, "promo240Error", e.getMessage()); } catch (Exception ignored) {}
        }
        return true;
    }

    /**
     * basic is fare plus fee and the discount comes from the runtime rule, e.g. fare 12000 and fee
     * 2000 give 14000; a discount of 3000 yields customerTotal 11000 and promoOptIn true. The
     * quote is copied through its string form, so the caller's object is not changed.
     */
    public static JSONObject choose(JSONObject quote, boolean enabled, String code) throws Exception {
        int basic = quote.optInt("fare") + quote.optInt("fee");
        int discount = OperationalRuntime.discount(basic);
        return new JSONObject(quote.toString())
            .put("discount", discount)
            .put("customerTotal", basic-discount)
            .put("promoChoiceVersion", 240)
            .put("promoOptIn", discount > 0)
            .put("promoCode", "")
            .put("promoAutomatic387", true);
    }

    public static boolean beforePlace(Object screen) {
        try {
            // Non-ride screens defer to CustomerPromo.beforePlace; any result other than Boolean
            // TRUE blocks placement.
            if (!ride(screen)) return Boolean.TRUE.equals(call("id.biz.satset.control.CustomerPromo", "beforePlace", new Class[]{Object.class}, screen));
            ensurePricingReady();
            JSONObject quote = quotes.get(screen);
            if (quote == null) throw new Exception("Hitung ulang rute terlebih dahulu.");
            // Fare is recomputed from the quoted km for "SatSet Ride". Any mismatch with the
            // cached fare or fee asks the screen to requote and refuses placement.
            int fare = ((Number) callRuntime("fare", new Class[]{double.class, String.class}, quote.optDouble("km"), "SatSet Ride")).intValue();
            int fee = ((Number) callRuntime("fee", new Class[0])).intValue();
            if (fare != quote.optInt("fare") || fee != quote.optInt("fee")) {
                emit(screen, "promoUpdate", new JSONObject().put("requiresRequote", true));
                throw new Exception("Tarif berubah. Silakan hitung ulang rute.");
            }
            // The recomputed choice is saved before the discount comparison, so the screen already
            // holds the new discount when placement is refused.
            JSONObject next = choose(quote, quote.optBoolean("promoOptIn"), quote.optString("promoCode"));
            save(screen, next);
            if (next.optInt("discount") != quote.optInt("discount")) {
                emit(screen, "promo240", next);
                throw new Exception("Diskon berubah. Periksa total sebelum memesan.");
            }
            // The copy keeps later cache changes out of the pending promo; the timestamp is
            // elapsedRealtime in milliseconds, used for the 30 s window in apply.
            pending.set(copy(next).put("checkedAt240", SystemClock.elapsedRealtime()));
            return true;
        } catch (Exception e) {
            // Clearing here keeps an older successful check from being applied to a later order.
            pending.remove();
            try { emit(screen, "error", e.getMessage()); } catch (Exception ignored) {}
            return false;
        }
    }

    public static void apply(JSONObject order) throws Exception {
        JSONObject promo = pending.get();
        // Cleared at once so each check serves one order only.
        pending.remove();
        if (promo != null) {
            // The service name is matched case-insensitively, from and to must match as strings,
            // and the check must be at most 30000 ms old; otherwise the order is priced with no
            // promo and the method returns after Pricing184.
            boolean ride = Arrays.asList("satset ride", "ride", "bike", "ojek").contains(order.optString("service").toLowerCase(Locale.US));
            boolean same = ride && promo.optString("from").equals(order.optString("from"))
                && promo.optString("to").equals(order.optString("to"))
                && SystemClock.elapsedRealtime() - promo.optLong("checkedAt240") <= 30000L;
            if (!same) promo = null;
        }
        if (promo != null) pricing.set(promo);
        try {
            call("id.biz.satset.pricing.Pricing184", "apply", new Class[]{JSONObject.class}, order);
        } finally {
            pricing.remove();
        }
        if (promo == null) return;
        boolean ride = Arrays.asList("satset ride", "ride", "bike", "ojek").contains(order.optString("service").toLowerCase(Locale.US));
        boolean same = ride && promo.optString("from").equals(order.optString("from"))
            && promo.optString("to").equals(order.optString("to"));
        // Route and age are checked again after the pricing call, against the order as it now
        // stands and with a fresh clock reading, and a mismatch now fails the order.
        if (!same
            || SystemClock.elapsedRealtime() - promo.optLong("checkedAt240") > 30000L) {
            throw new Exception("Pilihan promo tidak sesuai pesanan. Hitung ulang rute.");
        }
        int discount = promo.optInt("discount");
        // The order's existing discount is added back before the promo discount is taken off, e.g.
        // customerTotal 11000 with discount 1000 and promo 3000 gives 9000. A long catches int
        // overflow.
        long total = (long) order.optInt("customerTotal") + order.optInt("discount") - discount;
        // The promo discount may not be negative or exceed the customer service fee, and the new
        // total must fit in an int without going negative.
        if (discount < 0 || discount > order.optInt("customerServiceFee") || total < 0 || total > Integer.MAX_VALUE) {
            throw new Exception("Total pembayaran tidak valid.");
        }
        order.put("discount", discount); order.put("customerTotal", total);
        order.put("cashToCollect", total);
        order.put("voucher", promo.optString("promoCode"));
        order.put("promoChoiceVersion", 240);
        order.put("promoOptIn", promo.optBoolean("promoOptIn"));
        order.put("promoCode", promo.optString("promoCode"));
        // A nested pricing object, when present, is kept in step with the top-level discount and
        // total.
        JSONObject art = order.optJSONObject("pricing");
        if (art != null) {
            art.put("discount", discount);
            art.put("customerTotal", total);
        }
    }

    public static Object outgoing(Object target, String e, Object d) {
        try {
            // An "error" event drops any pending check whatever the screen type.
            if ("error".equals(e)) pending.remove();
            if (!ride(target)) return call("id.biz.satset.control.CustomerPromo", "outgoing", new Class[]{Object.class,String.class,Object.class}, target,e,d);
            if ("quote".equals(e) && d instanceof JSONObject) {
                // The incoming quote is copied, its fee replaced with the runtime's current fee,
                // then priced with no opt-in.
                JSONObject raw = new JSONObject(d.toString());
                raw.put("fee", callRuntime("fee", new Class[0]));
                JSONObject choice = choose(raw, false, "");
                choice.put("promoTitle", config().optString("title", "Promo SatSet"));
                choice.put("promoVerified", fresh());
                save(target, choice);
                return choice;
            }
        } catch (Exception x) {
            try { emit(target, "error", x.getMessage()); } catch (Exception ignored) {}
        }
        // Events other than a ride quote, and any failure, pass the original data through
        // unchanged.
        return d;
    }

    public static void ensurePricingReady() throws Exception {
        call("id.biz.satset.control.CustomerPromo", "ensureFresh", new Class[0]);
    }

    private static boolean fresh() throws Exception { return Boolean.TRUE.equals(call("id.biz.satset.control.CustomerPromo", "fresh", new Class[0])); }
    /**
     * Reads the runtime's private static settings and returns an empty object when settings or its
     * "promos" entry is absent.
     */
    private static JSONObject config() throws Exception {
        Field f=Class.forName("id.biz.satset.control.OperationalRuntime").getDeclaredField("settings");
        f.setAccessible(true); JSONObject s=(JSONObject)f.get(null);
        return s==null?new JSONObject():(s.optJSONObject("promos")==null?new JSONObject():s.optJSONObject("promos"));
    }
    private static JSONObject copy(JSONObject source) throws Exception { return new JSONObject(source.toString()); }
    private static Object callRuntime(String n, Class<?>[] t, Object... a) throws Exception { return call("id.biz.satset.control.OperationalRuntime", n, t, a); }
    /**
     * Walks up the superclass chain until the field is found, while set only looks at fields
     * declared on the object's own class.
     */
    private static Object get(Object o,String n) throws Exception { Class<?> c=o.getClass(); while(c!=null){ try { Field f=c.getDeclaredField(n); f.setAccessible(true); return f.get(o);} catch(NoSuchFieldException e){ c=c.getSuperclass(); } } throw new NoSuchFieldException(n); }
    private static void set(Object o,String n,Object v) throws Exception { Field f=o.getClass().getDeclaredField(n); f.setAccessible(true); f.set(o,v); }
    /**
     * A screen with no readable "kirim" field is treated as not a ride.
     */
    private static boolean ride(Object o) { try { return !Boolean.TRUE.equals(get(o,"kirim")); } catch (Exception e) { return false; } }
    /**
     * Besides caching the choice, mirrors its discount and promo code into the screen's discount
     * and voucher fields.
     */
    private static void save(Object o, JSONObject choice) throws Exception { quotes.put(o, choice); set(o,"discount",choice.optInt("discount")); set(o,"voucher",choice.optString("promoCode")); }
    private static void emit(Object o,String e,Object d) throws Exception { Method m=o.getClass().getDeclaredMethod("emit",String.class,Object.class); m.setAccessible(true); m.invoke(o,e,d); }
    /**
     * Only static methods can be called, since invoke gets a null target.
     */
    private static Object call(String c,String n,Class<?>[] t,Object...a) throws Exception {
        try { Method m=Class.forName(c).getDeclaredMethod(n,t); m.setAccessible(true); return m.invoke(null,a); }
        catch(InvocationTargetException e){ Throwable x=e.getCause(); throw new Exception(x==null?e.getMessage():x.getMessage()); }
    }
}
