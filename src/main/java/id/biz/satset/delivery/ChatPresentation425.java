/*
 * Restyles an already-built customer chat dialog into a themed layout and keeps its header in step
 * with the order. install creates one instance, and mount moves the session's existing views (back
 * button, policy text, avatar, title, plate, message scroll and composer) into a new
 * PresentationRoot tree tagged with UI. Each later static entry point finds that instance again
 * through the tag and does nothing when the session is closed or the tree is absent. Order JSON
 * flows through updateOrder and updateProfile into the status, estimate, rating, vehicle and
 * online-dot views, and sync and the phone tool refetch the order. Messages get date labels and
 * bubble styling as they are added, with day holding back repeated labels until resetDates clears
 * it.
 */
package id.biz.satset.delivery;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatPresentation425 {
    /**
     * Tag set on the root view; find locates the live instance only through this tag, so it has to
     * stay unique within the dialog's view tree.
     */
    private static final String UI = "satset:chat425";
    /**
     * Colours are packed ARGB ints, given as signed decimal values, and are passed straight to
     * views and drawables.
     */
    private static final int NAVY = -16176315;
    private static final int INK = -16115408;
    private static final int MUTED = -11508869;
    private static final int LIGHT = -1510401;
    private static final int WHITE = -328449;
    private static final int GOLD = -2909673;
    /**
     * Both constants are negative, which is how size and weighted tell them apart from dp amounts
     * and pass them through unchanged.
     */
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT, WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final CustomerChat.Session session;
    private final Context context;
    private final Typeface regular, bold;
    /**
     * These header views are created in the constructor and attached in mount; rating, vehicle and
     * estimate stay hidden until order data fills them.
     */
    private final TextView rating;
    private final TextView vehicle;
    private final TextView status;
    private final TextView estimate;
    private final View online;
    /**
     * Set only when the top bar's second child is a TextView; addPolicy uses it to put the text
     * back at the top of the message list.
     */
    private View policy;
    /**
     * Formatted date of the last label added; addDateLabel skips messages from the same day, and
     * resetDates empties it so the next message starts a new label.
     */
    private String day = "";
    /**
     * Starts at construction time, so sync waits a full 15 seconds after install before its first
     * refresh.
     */
    private long lastRefresh = SystemClock.elapsedRealtime();
    /**
     * Keeps only one background refresh in flight; a fetch started by the phone tool ignores and
     * does not touch this flag.
     */
    private boolean refreshing;

    private ChatPresentation425(CustomerChat.Session session) {
        this.session = session;
        context = session.activity;
        Typeface loaded;
        // createFromAsset throws a RuntimeException when the font asset is missing or unreadable;
        // the system sans-serif face is used in that case.
        try {
            loaded = Typeface.createFromAsset(context.getAssets(), "chat425/Roboto.ttf");
        } catch (RuntimeException ignored) {
            loaded = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        regular = loaded;
        // Derived from the regular face, so bold text shares the loaded font family.
        bold = Typeface.create(regular, Typeface.BOLD);
        rating = text("", 13, INK, true);
        vehicle = text("", 12, MUTED, false);
        status = text("Memuat status pesanan…", 14, WHITE, true);
        estimate = text("", 12, LIGHT, false);
        online = new View(context);
        // The online dot is hidden until updateProfile reads an online flag set to true.
        online.setBackground(shape(-14112662, -14112662, 99, WHITE));
        online.setVisibility(View.GONE);
    }

    /**
     * Must run before any other entry point; until it has mounted, find returns null and every
     * other static method does nothing.
     */
    static void install(CustomerChat.Session session, LinearLayout topBar, LinearLayout composer) {
        new ChatPresentation425(session).mount(topBar, composer);
    }

    static void bindOrder(CustomerChat.Session session, JSONObject order) {
        ChatPresentation425 ui = find(session);
        if (ui != null && order != null) ui.updateOrder(order);
    }

    static void bindIdentity(CustomerChat.Session session, JSONObject values, String key) {
        ChatPresentation425 ui = find(session);
        // Only updates for the "name" key are forwarded, and the whole values object is read for
        // vehicle, rating and online fields.
        if (ui != null && values != null && ("name".equals(key))) ui.updateProfile(values);
    }

    static void sync(CustomerChat.Session session) {
        ChatPresentation425 ui = find(session);
        // Throttled to one refresh per 15000 ms: with the last fetch at 100000 ms, a call at
        // 112000 is skipped and a call at 115000 fetches.
        if (ui != null && SystemClock.elapsedRealtime() - ui.lastRefresh >= 15000) ui.fetchOrder(false);
    }

    static void resetDates(CustomerChat.Session session) { ChatPresentation425 ui = find(session); if (ui != null) ui.day = ""; }

    static void addPolicy(CustomerChat.Session session) {
        ChatPresentation425 ui = find(session);
        // Re-adds the policy only while it has no parent, since adding a view that already has a
        // parent throws, and repeated calls would otherwise fail.
        if (ui != null && ui.policy != null && ui.policy.getParent() == null)
            session.messages.addView(ui.policy, ui.size(MATCH, WRAP));
    }

    static void addDate(CustomerChat.Session session, JSONObject message) {
        ChatPresentation425 ui = find(session);
        // A missing createdAt reads as 0, which addDateLabel ignores, so no label is added.
        if (ui != null) ui.addDateLabel(message.optLong("createdAt", 0));
    }

    static void styleBubble(CustomerChat.Session session, LinearLayout row, LinearLayout item) {
        ChatPresentation425 ui = find(session);
        if (ui != null) ui.decorateBubble(row, item);
    }

    private static ChatPresentation425 find(CustomerChat.Session session) {
        // A closed session or a dialog without a window yields null; peekDecorView does not create
        // a decor view, so the lookup has no side effects.
        if (session.closed || session.dialog == null || session.dialog.getWindow() == null) return null;
        View root = session.dialog.getWindow().peekDecorView();
        View raw = root == null ? null : root.findViewWithTag(UI);
        return raw instanceof PresentationRoot ? ((PresentationRoot) raw).ui : null;
    }

    private void mount(LinearLayout topBar, LinearLayout composer) {
        // Depends on fixed child positions: the back button is the first child of the top bar's
        // first group, and the policy text is the second child.
        View back = ((ViewGroup) topBar.getChildAt(0)).getChildAt(0);
        View policyView = topBar.getChildAt(1);
        // Read before removeViewAt(0) below, because that removal shifts the send button down one
        // index.
        View oldSend = composer.getChildAt(2);
        // Each view is removed from its old parent first, because a view that still has a parent
        // cannot be added to another.
        detach(back); detach(policyView); detach(session.avatar); detach(session.title); detach(session.plate);
        detach(session.scroll); detach(composer);
        composer.removeViewAt(0);
        ChatTools107.addEmoji(session, composer);
        // Whatever view is last in the composer after ChatTools107.addEmoji runs is moved to the
        // front at 44 by 46 dp.
        View oldEmoji = composer.getChildAt(composer.getChildCount() - 1);
        detach(oldEmoji); composer.addView(oldEmoji, 0, size(44, 46));

        PresentationRoot root = new PresentationRoot(context, this);
        root.setTag(UI); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(shape(-3152902, -1444609, 0, 0));
        // The top bar is emptied and now hosts the whole new layout, which fills it in both
        // directions.
        topBar.removeAllViews(); topBar.addView(root, new LinearLayout.LayoutParams(MATCH, MATCH));

        LinearLayout content = column();
        root.addView(content, size(MATCH, WRAP));
        // Decorative 21 dp wave strip drawn by Wave at the very top.
        content.addView(new Wave(context), size(MATCH, 21));

        FrameLayout headerBand = new FrameLayout(context);
        ImageView cloud = asset("customer382/cloud-right.webp");
        cloud.setScaleType(ImageView.ScaleType.FIT_END);
        headerBand.addView(cloud, new FrameLayout.LayoutParams(dp(122), dp(54), Gravity.END | Gravity.BOTTOM));
        LinearLayout headerRow = row();
        headerRow.setPadding(dp(6), 0, dp(12), 0);
        headerBand.addView(headerRow, new FrameLayout.LayoutParams(MATCH, WRAP));
        content.addView(headerBand, size(MATCH, WRAP));
        // The back button loses its text and gets a drawn arrow glyph over a ripple background.
        iconButton((Button) back, "Kembali", "back", INK, null);
        headerRow.addView(back, size(46, 52));
        TextView heading = text("Chat Driver", 22, INK, true);
        heading.setCompoundDrawables(icon("chat", INK, 23), null, null, null);
        heading.setCompoundDrawablePadding(dp(7)); heading.setLetterSpacing(-0.025f);
        headerRow.addView(heading, weighted(WRAP));
        ImageView logo = asset("chat425/logo.png");
        logo.setContentDescription("SatSet Customer");
        headerRow.addView(logo, size(56, 54));

        LinearLayout driverCard = row();
        driverCard.setPadding(dp(9), dp(8), dp(9), dp(8));
        card(driverCard, 15);
        LinearLayout.LayoutParams cardParams = size(MATCH, WRAP);
        cardParams.setMargins(dp(8), dp(5), dp(8), dp(9));
        content.addView(driverCard, cardParams);
        FrameLayout avatarBox = new FrameLayout(context);
        TextView avatar = session.avatar;
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(shape(-15254181, NAVY, 99, GOLD));
        avatarBox.addView(avatar, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The online dot overlays the avatar at its bottom-end corner inside a 48 dp frame.
        avatarBox.addView(online, new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.END | Gravity.BOTTOM));
        driverCard.addView(avatarBox, size(48, 48));

        LinearLayout identity = column();
        identity.setPadding(dp(8), 0, dp(5), 0);
        styleLabel(session.title, 15, INK, true);
        session.title.setMaxLines(2);
        session.title.setEllipsize(TextUtils.TruncateAt.END);
        identity.addView(session.title, size(MATCH, WRAP));
        identity.addView(rating, size(MATCH, WRAP));
        rating.setCompoundDrawables(icon("star", GOLD, 14), null, null, null);
        rating.setCompoundDrawablePadding(dp(4));
        rating.setVisibility(View.GONE);
        driverCard.addView(identity, weighted(WRAP));

        View divider = new View(context);
        divider.setBackgroundColor(-6575427);
        driverCard.addView(divider, size(1, 36));
        LinearLayout plateBox = column();
        plateBox.setPadding(dp(8), 0, 0, 0);
        styleLabel(session.plate, 12, INK, true);
        session.plate.setBackground(shape(-788226, -1708552, 4, INK));
        session.plate.setPadding(dp(4), dp(2), dp(4), dp(2));
        session.plate.setMaxLines(2); session.plate.setEllipsize(TextUtils.TruncateAt.END);
        plateBox.addView(session.plate, size(WRAP, WRAP));
        plateBox.addView(vehicle, size(MATCH, WRAP));
        vehicle.setPadding(0, dp(3), 0, 0); vehicle.setVisibility(View.GONE);
        // Weight 1.15 against the identity column's weight 1, so the plate column gets a slightly
        // larger share of the leftover width.
        driverCard.addView(plateBox, new LinearLayout.LayoutParams(0, WRAP, 1.15f));

        LinearLayout orderCard = row();
        orderCard.setBackground(shape(-15251614, NAVY, 14, 0));
        orderCard.setPadding(dp(9), dp(5), dp(9), dp(5));
        LinearLayout.LayoutParams orderParams = size(MATCH, WRAP); orderParams.setMargins(dp(8), 0, dp(8), dp(4));
        content.addView(orderCard, orderParams);
        orderCard.addView(asset("chat425/scooter.png"), size(62, 42));
        View box = new View(context); box.setBackgroundColor(-2299142); orderCard.addView(box, size(1, 30));
        LinearLayout orderText = column(); orderText.setPadding(dp(9), 0, 0, 0);
        orderText.addView(status, size(MATCH, WRAP)); orderText.addView(estimate, size(MATCH, WRAP));
        estimate.setVisibility(View.GONE); orderCard.addView(orderText, weighted(WRAP));

        if (policyView instanceof TextView) {
            styleLabel((TextView) policyView, 11, MUTED, false); policyView.setBackgroundColor(0);
            // The policy text becomes the first item of the message list, styled as a small muted
            // note.
            policyView.setPadding(dp(12), dp(4), dp(12), dp(8)); session.messages.addView(policyView, size(MATCH, WRAP));
            policy = policyView;
        }
        // clipToPadding is turned off so bubble elevation and content can draw into the padding
        // instead of being cut at its edge.
        session.messages.setPadding(dp(8), dp(2), dp(8), dp(3)); session.messages.setClipToPadding(false); session.scroll.setClipToPadding(false);
        // Zero height with weight 1 lets the message scroll take all space left between the header
        // and the tool row.
        root.addView(session.scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        LinearLayout tools = row(); LinearLayout.LayoutParams toolsParams = size(MATCH, WRAP);
        toolsParams.setMargins(dp(5), dp(6), dp(5), dp(10)); root.addView(tools, toolsParams);
        tool(tools, "Kamera", "camera", ignored -> ChatTools107.camera(session));
        tool(tools, "Galeri", "gallery", ignored -> session.gallery());
        tool(tools, "Lokasi", "pin", ignored -> shareLocation());
        // The phone tool always fetches a fresh copy of the order and dials from that, so the
        // number check runs against current data.
        tool(tools, "Telepon", "phone", ignored -> fetchOrder(true));

        composer.setOrientation(LinearLayout.HORIZONTAL); composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setElevation(0); composer.setMinimumHeight(0); composer.setPadding(dp(2), dp(2), dp(3), dp(2));
        composer.setBackground(shape(WHITE, -985347, 26, GOLD));
        // After the reordering above, child 0 is the moved emoji view, which is restyled here as
        // an icon button.
        iconButton((Button) composer.getChildAt(0), "Pilih emotikon", "smile", INK, null);
        iconButton((Button) oldSend, "Kirim pesan", "send", INK, shape(-8860, -1727471, 23, 0));
        oldSend.setLayoutParams(size(48, 44));
        session.input.setLayoutParams(weighted(WRAP)); session.input.setBackgroundColor(0); session.input.setHint("Ketik pesan...");
        styleLabel(session.input, 15, INK, false); session.input.setHintTextColor(MUTED); session.input.setMaxLines(4); session.input.setMinHeight(dp(44));
        session.input.setPadding(dp(2), dp(8), dp(2), dp(8));
        LinearLayout.LayoutParams composerParams = size(MATCH, WRAP); composerParams.setMargins(dp(8), 0, dp(8), dp(8));
        root.addView(composer, composerParams);

        // Window styling runs last, after the whole tree is built.
        Window window = session.dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE); window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(NAVY); window.setNavigationBarColor(-2496005);
            // setSystemUiVisibility replaces all flags with just the light navigation bar flag.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            // On API 30 and above, the mask covers both bar flags but the value sets only the
            // navigation one, so light status-bar icons are cleared.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) controller.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS | WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    /**
     * Maps the raw status to a label, then upgrades it when an arrival timestamp is set:
     * EN_ROUTE_PICKUP with pickupArrivedAt 5 shows the arrived-at-pickup text instead.
     */
    private void updateOrder(JSONObject order) {
        JSONObject driver = order.optJSONObject("driver");
        String mapped = statusLabel(order.optString("status").trim().toUpperCase(Locale.ROOT));
        if (mapped.equals("Driver menuju lokasi penjemputan") && order.optLong("pickupArrivedAt") > 0)
            mapped = "Driver telah tiba di lokasi penjemputan";
        else if (mapped.equals("Driver menuju tujuan") && order.optLong("destinationArrivedAt") > 0)
            mapped = "Driver telah tiba di tujuan";
        status.setText(mapped);
        JSONObject tracking = order.optJSONObject("tracking");
        // A top-level pickupEtaMinutes wins over the tracking value; with only
        // tracking.pickupEtaMinutes 6 the estimate reads "Estimasi tiba ± 6 menit".
        int minutes = order.optInt("pickupEtaMinutes", tracking == null ? 0 : tracking.optInt("pickupEtaMinutes"));
        // The estimate shows only while heading to pickup with a positive ETA; any other case
        // passes an empty string, which hides it.
        show(estimate, mapped.equals("Driver menuju lokasi penjemputan") && minutes > 0 ? "Estimasi tiba ± " + minutes + " menit" : "");
        // The order is read first and the nested driver second, so fields present in the driver
        // object overwrite those taken from the order.
        updateProfile(order); if (driver != null) updateProfile(driver);
    }

    /**
     * Expects a trimmed, upper-cased code, as both callers supply; an unknown or empty code maps
     * to the "not yet available" label.
     */
    static String statusLabel(String raw) {
        switch (raw) {
            case "PENDING": case "WAITING": case "MATCHING": case "SEARCHING":
            case "SEARCHING_DRIVER": case "NEW": case "WAITING_DRIVER": return "Mencari driver";
            case "ACCEPTED": case "DRIVER_ACCEPTED": case "ASSIGNED": case "TO_PICKUP":
            case "EN_ROUTE_PICKUP": return "Driver menuju lokasi penjemputan";
            case "DRIVER_ARRIVED": case "ARRIVED": case "ARRIVED_PICKUP": case "AT_PICKUP":
            case "PREPARING": case "READY": case "AT_RESTAURANT": return "Driver telah tiba di lokasi penjemputan";
            case "ON_TRIP": case "IN_PROGRESS": case "ORDER_PICKED_UP": case "PICKED_UP":
            case "EN_ROUTE": case "ON_DELIVERY": case "IN_TRANSIT": case "DELIVERING":
            case "TO_DROPOFF": case "ONGOING": return "Driver menuju tujuan";
            case "ARRIVED_DROPOFF": case "AT_DROPOFF": case "ARRIVED_DESTINATION":
            case "AT_DESTINATION": return "Driver telah tiba di tujuan";
            case "COMPLETED": case "COMPLETE": case "FINISH": case "FINISHED": case "DELIVERED":
            case "DONE": case "SELESAI": return "Pesanan selesai";
            case "CANCELED": case "CANCELLED": case "FAILED": case "REJECTED": case "EXPIRED":
            case "DIBATALKAN": case "BATAL": return "Pesanan sudah ditutup";
            default: return "Status pesanan belum tersedia";
        }
    }

    private void updateProfile(JSONObject values) {
        // Only fills fields that are present; a missing vehicle or out-of-range rating leaves the
        // previous text and visibility as they were.
        String vehicleName = first(values, "vehicleModel", "vehicle", "driverVehicle");
        if (!vehicleName.isEmpty()) show(vehicle, vehicleName);
        double average = values.optDouble("ratingAverage", values.optDouble("rating", values.optDouble("driverRating", 0)));
        // The range check also rejects NaN and the 0 default, so an absent rating never shows.
        if (average >= 1 && average <= 5) {
            int count = values.optInt("ratingCount", values.optInt("reviewCount", values.optInt("driverRatingCount", -1)));
            // Example: ratingAverage 4.8 with ratingCount 120 gives "4.80 (120 ulasan)"; with no
            // count key the -1 default drops the suffix and gives "4.80".
            show(rating, String.format(Locale.US, "%.2f", average) + (count < 0 ? "" : " (" + count + " ulasan)"));
        }
        // driverOnline is preferred when the key exists; org.json isNull is true for both an
        // absent key and JSON null, and either leaves the dot unchanged.
        String key = values.has("driverOnline") ? "driverOnline" : "online";
        if (!values.isNull(key)) online.setVisibility(values.optBoolean(key) ? View.VISIBLE : View.GONE);
    }

    private void fetchOrder(boolean startCall) {
        // A background refresh is dropped while another is pending; a phone request always goes
        // through.
        if (refreshing && !startCall) return;
        if (!startCall) refreshing = true; lastRefresh = SystemClock.elapsedRealtime();
        // The callback is moved onto the UI thread because it touches views.
        session.activity.fb.get("/orders/" + session.orderId, (ok, body) -> session.activity.runOnUiThread(() -> {
            // The refreshing flag is cleared before the closed-dialog check, so a later sync can
            // retry even if this response is thrown away.
            if (!startCall) refreshing = false; if (session.closed || session.dialog == null || !session.dialog.isShowing()) return;
            // A failed request or unparsable body leaves order null, which dialDriver reports as a
            // connection failure.
            JSONObject order = null; if (ok && body != null) try { order = new JSONObject(body); } catch (JSONException ignored) {}
            if (order != null) updateOrder(order); if (startCall) dialDriver(order);
        }));
    }

    /**
     * Returns an empty string unless every check passes, so callers treat empty as "no number".
     */
    static String callableNumber(JSONObject order) {
        if (order == null) return "";
        String mapped = statusLabel(order.optString("status").trim().toUpperCase(Locale.ROOT));
        // Only the three labels that start with "Driver" (heading to pickup, arrived, heading to
        // destination) pass this check; finished, closed and searching orders do not.
        if (!mapped.startsWith("Driver")) return "";
        // The number is only released for an active driver whose unlocked contact record matches this order.
        JSONObject contact = order.optJSONObject("driverContact312");
        // The expected driver id comes from driverUid, then driverId, then driver.uid; first skips
        // non-string values, so a numeric id counts as missing.
        String expectedUid = first(order, "driverUid", "driverId"); JSONObject driver = order.optJSONObject("driver");
        if (expectedUid.isEmpty() && driver != null) expectedUid = first(driver, "uid");
        if (contact == null || expectedUid.isEmpty() || !expectedUid.equals(contact.optString("driverUid"))
                || contact.optInt("version") != 312 || !contact.optBoolean("unlocked")) return "";
        int required = contact.optInt("required", 0);
        // required must be exactly 7, and sent must be at least that value.
        if (required != 7 || contact.optInt("sent", 0) < required) return "";
        // Strips spaces, brackets and hyphens, then allows an optional plus and 7 to 16 digits:
        // "12 (34) 567-89" becomes "123456789" and passes.
        String number = contact.optString("phone").replaceAll("[ ()-]", "");
        return number.matches("[+]?[0-9]{7,16}") ? number : "";
    }

    private void dialDriver(JSONObject order) {
        String number = callableNumber(order);
        if (number.isEmpty()) { toast(order == null ? "Koneksi gagal. Coba lagi." : "Nomor driver belum tersedia untuk pesanan ini."); return; }
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed; a device with no dialer gets a toast.
        try { session.activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))); }
        catch (ActivityNotFoundException ignored) { toast("Aplikasi telepon tidak tersedia."); }
    }

    private void shareLocation() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Requests both permissions with request code 425 and returns right away, so nothing
            // is shared on this tap.
            session.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 425); return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Keeps whichever last-known fix from GPS or network is newest by elapsed-realtime; a
        // provider that throws is skipped.
        if (manager != null) for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) try {
            Location value = manager.getLastKnownLocation(provider);
            if (value != null && (best == null || value.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) best = value;
        } catch (IllegalArgumentException | SecurityException ignored) {}
        // 120_000_000_000 ns is 120 seconds, so a fix more than two minutes old counts as
        // unavailable.
        if (best != null && SystemClock.elapsedRealtimeNanos() - best.getElapsedRealtimeNanos() <= 120_000_000_000L) {
            // The location text is appended to the input on a new line when there is already text,
            // and is not sent automatically.
            if (session.input.length() > 0) session.input.append("\n");
            session.input.append("Lokasi saya: https://www.google.com/maps?q=" + best.getLatitude() + "," + best.getLongitude());
        } else toast("Lokasi terbaru belum tersedia. Aktifkan lokasi lalu coba lagi.");
    }

    private void addDateLabel(long timestamp) {
        if (timestamp <= 0) return;
        // Uses Indonesian month names and the device's default time zone; a new formatter is built
        // on each call.
        SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy", new Locale("id", "ID"));
        String value = formatter.format(new Date(timestamp)); if (value.equals(day)) return; day = value;
        // A date equal to today's formatted date is shown as "Hari ini" instead.
        TextView label = text(value.equals(formatter.format(new Date())) ? "Hari ini" : value, 11, INK, true);
        label.setPadding(dp(14), dp(3), dp(14), dp(3)); label.setBackground(shape(-2627334, -3810833, 20, 0));
        LinearLayout.LayoutParams params = size(WRAP, WRAP); params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, dp(6), 0, dp(4)); session.messages.addView(label, params);
    }

    private void decorateBubble(LinearLayout row, LinearLayout item) {
        // A row with right horizontal gravity is the user's own message, and only those get the
        // dark bubble and no avatar.
        boolean mine = (row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
        boolean photo = item.getChildAt(0) instanceof ImageView;
        item.setBackground(mine ? shape(-15251611, NAVY, 14, photo ? GOLD : 0)
                : shape(WHITE, -1182468, 14, photo ? GOLD : 0));
        if (!mine) item.setElevation(dp(2));
        if (photo) {
            ImageView image = (ImageView) item.getChildAt(0);
            image.setContentDescription("Foto dalam percakapan");
            image.setBackground(shape(NAVY, NAVY, 10, 0)); image.setClipToOutline(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Example at 1080 px wide and density 3: min(744, 713) gives 713 px width and
            // round(713 × .59) gives 421 px height.
            int width = Math.min(dp(248), Math.round(context.getResources().getDisplayMetrics().widthPixels * .66f));
            image.setLayoutParams(new LinearLayout.LayoutParams(width, Math.round(width * .59f)));
            item.setPadding(dp(3), dp(3), dp(3), dp(4));
        }
        int last = item.getChildCount() - 1;
        for (int i = 0; i <= last; i++) if (item.getChildAt(i) instanceof TextView) {
            // The last child is treated as the meta line (smaller text), and every earlier
            // TextView as message text.
            TextView text = (TextView) item.getChildAt(i); boolean meta = i == last;
            styleLabel(text, meta ? 10 : 14, mine ? WHITE : (meta ? MUTED : INK), false);
            if (meta) {
                text.setPadding(dp(5), dp(2), dp(4), 0);
                // A trailing "✓✓" on the user's own meta line is replaced by the drawn ticks icon;
                // the two characters are cut off and the rest trimmed.
                if (mine && text.getText().toString().endsWith("✓✓")) {
                    String raw = text.getText().toString(); text.setText(raw.substring(0, raw.length() - 2).trim());
                    text.setCompoundDrawables(null, null, icon("ticks", -11286273, 13), null);
                    text.setCompoundDrawablePadding(dp(4));
                }
            }
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
        // Own bubbles are indented 54 dp from the left and incoming ones leave 36 dp on the right,
        // keeping the two sides apart.
        params.setMargins(mine ? dp(54) : dp(5), dp(4), mine ? 0 : dp(36), dp(5)); item.setLayoutParams(params);
        // Incoming rows get a 31 dp copy of the header avatar placed at index 0, before the
        // bubble.
        if (!mine) row.addView(new Avatar(context, session.avatar), 0, size(31, 31));
    }

    private static void detach(View view) { if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view); }

    private void tool(LinearLayout parent, String label, String iconName, View.OnClickListener action) {
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        // Compact mode applies below 350 dp of screen width or above a 1.15 font scale, and stacks
        // the icon over the label instead of side by side.
        boolean compact = (screenWidth > 0 && screenWidth < 350) || context.getResources().getConfiguration().fontScale > 1.15f;
        LinearLayout actionView = compact ? column() : row(); actionView.setGravity(Gravity.CENTER); actionView.setMinimumHeight(dp(44)); actionView.setPadding(dp(2), dp(4), dp(2), dp(4)); actionView.setContentDescription(label);
        // Accessibility reports the tool as a Button, and the icon and label are hidden from it,
        // so only the content description is read.
        actionView.setFocusable(true); actionView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName()); }
        });
        ImageView ico = new ImageView(context); ico.setImageDrawable(icon(iconName, GOLD, 19)); ico.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); actionView.addView(ico, size(19, 19));
        TextView text = text(label, 11, INK, true); text.setMaxLines(2); text.setGravity(Gravity.CENTER); text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams textParams = size(WRAP, WRAP); if (compact) textParams.topMargin = dp(2); else textParams.leftMargin = dp(4); actionView.addView(text, textParams);
        actionView.setBackground(ripple(shape(WHITE, -1313795, 12, 0))); actionView.setElevation(dp(2));
        // Each tool has weight 1, so the four tools share the row width equally.
        actionView.setOnClickListener(action); LinearLayout.LayoutParams params = weighted(WRAP); params.setMargins(dp(3), 0, dp(3), 0); parent.addView(actionView, params);
    }

    private void iconButton(Button button, String description, String iconName, int color, Drawable source) {
        button.setText(""); button.setContentDescription(description); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0);
        // The ripple is set first because the next step reads it back via getBackground to build
        // the layered background.
        button.setMinimumHeight(0); button.setPadding(0, 0, 0, 0); button.setStateListAnimator(null); button.setBackground(ripple(source == null ? shape(0, 0, 22, 0) : source));
        Drawable glyph = icon(iconName, color, 26); LayerDrawable layered = new LayerDrawable(new Drawable[]{button.getBackground(), glyph});
        // The glyph layer is fixed at 26 dp and centred, whatever size the button is.
        layered.setLayerWidth(1, dp(26)); layered.setLayerHeight(1, dp(26)); layered.setLayerGravity(1, Gravity.CENTER); button.setBackground(layered);
    }

    private ImageView asset(String path) {
        ImageView image = new ImageView(context);
        // An unreadable asset leaves the ImageView empty instead of failing the layout.
        try (InputStream input = context.getAssets().open(path)) { image.setImageBitmap(BitmapFactory.decodeStream(input)); }
        catch (IOException ignored) {} image.setScaleType(ImageView.ScaleType.FIT_CENTER); return image;
    }
    private void toast(String value) { Toast.makeText(context, value, Toast.LENGTH_SHORT).show(); }
    /**
     * Returns the first non-blank string value, trimmed: {"driverUid":" ","driverId":"d1"} gives
     * "d1"; numbers and absent keys give "".
     */
    private static String first(JSONObject values, String... keys) { for (String key : keys) { Object value = values.isNull(key) ? null : values.opt(key); if (value instanceof String && !((String) value).trim().isEmpty()) return ((String) value).trim(); } return ""; }
    /**
     * An empty value hides the view, so the same call both fills and hides.
     */
    private static void show(TextView view, String value) { view.setText(value); view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); }
    private LinearLayout row() { LinearLayout value = new LinearLayout(context); value.setGravity(Gravity.CENTER_VERTICAL); return value; }
    private LinearLayout column() { LinearLayout value = new LinearLayout(context); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private void card(View view, int radius) { view.setBackground(shape(WHITE, -1182465, radius, 0)); view.setElevation(dp(2)); }
    /**
     * Two-colour gradient running from top-left to bottom-right; a stroke of 0 means no border, so
     * colour 0 can never be used as a stroke.
     */
    private GradientDrawable shape(int a, int b, int radius, int stroke) { GradientDrawable value = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{a, b}); value.setCornerRadius(dp(radius)); if (stroke != 0) value.setStroke(dp(1), stroke); return value; }
    /**
     * The opaque ColorDrawable mask only limits the ripple to the view's bounds and is not drawn
     * itself.
     */
    private Drawable ripple(Drawable content) { return new RippleDrawable(ColorStateList.valueOf(622078793), content, new ColorDrawable(0xFFFFFFFF)); }
    private TextView text(String value, int sp, int color, boolean bold) { TextView text = new TextView(context); text.setText(value); styleLabel(text, sp, color, bold); return text; }
    private void styleLabel(TextView text, int sp, int color, boolean bold) { text.setTypeface(bold ? this.bold : regular); text.setTextColor(color); text.setTextSize(sp); }
    private LinearLayout.LayoutParams size(int width, int height) { return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height); }
    private LinearLayout.LayoutParams weighted(int height) { return new LinearLayout.LayoutParams(0, height >= 0 ? dp(height) : height, 1); }
    /**
     * Rounds to the nearest pixel: density 2.625 × 14 = 36.75 gives 37.
     */
    private int dp(int value) { return Math.round(context.getResources().getDisplayMetrics().density * value); }
    private Drawable icon(String name, int color, int size) { Symbol value = new Symbol(name, color); value.setBounds(0, 0, dp(size), dp(size)); return value; }

    /**
     * Holds the instance so find can recover it from the view tree; the instance lives as long as
     * this view stays attached.
     */
    private static final class PresentationRoot extends LinearLayout {
        final ChatPresentation425 ui;
        PresentationRoot(Context context, ChatPresentation425 ui) { super(context); this.ui = ui; }
    }

    private static final class Wave extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path();
        Wave(Context context) { super(context); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // Top edge flat, right side down to 88% of the height, then a cubic curve back to 46%
            // on the left; control points outside the view only bend the curve.
            float w = getWidth(), h = getHeight(); path.reset(); path.moveTo(0,0); path.lineTo(w,0); path.lineTo(w,h*.88f);
            path.cubicTo(w*.58f,-h*.69f,w*.35f,h*1.65f,0,h*.46f); path.close();
            paint.setShader(new LinearGradient(0,0,w,h,new int[]{-1661927,-8340,-3568103},null,Shader.TileMode.CLAMP));
            // A second, shallower band is painted over the first, so the lower gradient shows only
            // as a rim below it.
            canvas.drawPath(path,paint); path.reset(); path.moveTo(0,0); path.lineTo(w,0); path.lineTo(w,h*.54f);
            path.cubicTo(w*.58f,-h*.92f,w*.35f,h*1.24f,0,h*.17f); path.close();
            // The shader is cleared after drawing so the shared paint does not keep a stale
            // gradient.
            paint.setShader(new LinearGradient(0,0,w,h,-15516322,NAVY,Shader.TileMode.CLAMP)); canvas.drawPath(path,paint); paint.setShader(null);
        }
    }

    private static final class Avatar extends View {
        private final TextView source; private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        Avatar(Context context, TextView source) { super(context); this.source = source; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // Draws nothing of the source until it has been laid out, because a zero width or
            // height would make the scale divide by zero.
            int saved = canvas.save(); int w = source.getWidth(), h = source.getHeight();
            if (w > 0 && h > 0) {
                Path clip = new Path(); clip.addCircle(getWidth()/2f,getHeight()/2f,getWidth()/2f,Path.Direction.CW); canvas.clipPath(clip);
                // Scales the source TextView's drawing to this view's size inside a circular clip,
                // giving a small copy of the header avatar.
                canvas.scale(getWidth()/(float) w,getHeight()/(float) h); source.draw(canvas);
            }
            canvas.restoreToCount(saved); border.setStyle(Paint.Style.STROKE); border.setColor(GOLD);
            border.setStrokeWidth(Math.max(1f,getWidth()/22f));
            // Radius is reduced by the stroke width so the whole border stays inside the view.
            canvas.drawCircle(getWidth()/2f,getHeight()/2f,(getWidth()-border.getStrokeWidth())/2f,border);
        }
    }

    private static final class Symbol extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final String name;
        Symbol(String name, int color) { this.name = name; paint.setColor(color); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); int saved = canvas.save(); canvas.translate(bounds.left,bounds.top);
            // Icons are drawn on a 24-unit grid scaled to the bounds; the style is reset to stroke
            // on each draw because send and star switch it to fill.
            canvas.scale(bounds.width()/24f,bounds.height()/24f); paint.setStyle(Paint.Style.STROKE); Path path = new Path();
            switch (name) {
                case "camera": path.moveTo(9,5); path.lineTo(15,5); path.lineTo(17,8); path.lineTo(21,8); path.quadTo(22,8,22,10); path.lineTo(22,19);
                    path.quadTo(22,21,20,21); path.lineTo(4,21); path.quadTo(2,21,2,19); path.lineTo(2,10); path.quadTo(2,8,4,8); path.lineTo(7,8); path.close();
                    canvas.drawCircle(12,14,3.6f,paint); break;
                case "gallery": canvas.drawRoundRect(3,3,21,21,2,2,paint); canvas.drawCircle(9,8,1.45f,paint); path.moveTo(3,17); path.lineTo(8,12); path.lineTo(11,15); path.lineTo(16,10); path.lineTo(21,15); break;
                case "pin": path.moveTo(12,22); path.cubicTo(9,18,4,13,4,9); path.cubicTo(4,-1,20,-1,20,9); path.cubicTo(20,13,15,18,12,22); path.close(); canvas.drawCircle(12,9,3,paint); break;
                case "back": path.moveTo(19,12); path.lineTo(4,12); path.lineTo(11,5); path.moveTo(4,12); path.lineTo(11,19); break;
                case "chat": path.moveTo(5,17); path.cubicTo(-2,8,7,2,12,2); path.cubicTo(24,2,25,21,11,20); path.lineTo(8,19); path.lineTo(3,21); path.close();
                    dots(canvas,11,7,12,17); break;
                case "send": paint.setStyle(Paint.Style.FILL); path.moveTo(2,10); path.lineTo(21,3); path.lineTo(14.5f,22); path.lineTo(10.7f,15.3f); path.lineTo(17.6f,7); path.lineTo(8.8f,13); path.close(); break;
                // Ten points at 36° steps from the top, alternating radius 11 and 5.2: point 0 is
                // (12, 1) and point 1 is about (15.06, 7.79).
                case "star": paint.setStyle(Paint.Style.FILL); for (int i = 0; i < 10; i++) { double angle = -Math.PI / 2d + i * Math.PI / 5d; float magnitude = i % 2 == 0 ? 11f : 5.2f; float x = 12f + magnitude * (float) Math.cos(angle); float y = 12f + magnitude * (float) Math.sin(angle); if (i == 0) path.moveTo(x,y); else path.lineTo(x,y); } path.close(); break;
                case "phone": path.moveTo(5,3); path.quadTo(3,3,3,8); path.cubicTo(3,15,14,24,20,21); path.quadTo(23,20,21,17); path.lineTo(17,14); path.lineTo(14.5f,16); path.quadTo(10,14,8,9); path.lineTo(10,7); path.lineTo(7,3); path.close(); break;
                case "smile": canvas.drawCircle(12,12,9,paint); path.moveTo(8,13); path.quadTo(12,19,16,13); dots(canvas,9,9,15); break;
                case "ticks": path.moveTo(2,12); path.lineTo(7,17); path.lineTo(17,6); path.moveTo(11,16); path.lineTo(13,18); path.lineTo(23,7); break;
            }
            // An unknown name leaves the path empty, so nothing is drawn.
            canvas.drawPath(path,paint); canvas.restoreToCount(saved);
        }
        /**
         * Switches to fill for the dots and back to stroke so the path drawn afterwards keeps its
         * outline style.
         */
        private void dots(Canvas canvas, float y, float... values) { paint.setStyle(Paint.Style.FILL); for (float x : values) canvas.drawCircle(x,y,1.1f,paint); paint.setStyle(Paint.Style.STROKE); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
