/*
 * Restyles and routes the customer screens of an activity whose screens are built by its private
 * methods, which are reached through reflection. invoke re-attaches the parent of the activity's
 * "root" view, runs a named builder method, and then, for most builders, calls styleLegacy.
 * styleLegacy takes the activity's "content" LinearLayout, restyles its buttons, inputs and text
 * recursively, and wraps it in a new screen with a top bar, a scroll area and an optional
 * four-item bottom bar. The static hideServiceNav flag is set before a builder runs and is read
 * and cleared by the next styleLegacy. Bridge exposes these routes to JavaScript and runs each
 * call on the UI thread.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class StoryboardCustomer {
    /**
     * Static, so it is shared by every activity. A single true value hides the bottom navigation
     * of exactly one restyled screen, because styleLegacy clears it as it reads it.
     */
    private static boolean hideServiceNav;
    private StoryboardCustomer() {}

    /**
     * Restyles whatever the activity's content field currently holds, without running any builder
     * first.
     */
    public static void restyle(Activity activity) {
        styleLegacy(activity);
    }

    public static void show(Activity activity) {
        ReliableCustomerHome.show(activity);
    }

    /**
     * The flag is set before invoke so that the styleLegacy run inside invoke for "merchantMenus"
     * drops the bottom bar. The merchant helpers then get the same collection, category and query,
     * plus store and item.
     */
    public static void openMerchant(Activity activity, String collection, String category, String query, String store, String item) {
        hideServiceNav = true;
        invoke(activity, "merchantMenus", new Class[]{ String.class, String.class, String.class }, collection, category, query);
        MerchantStoreUI.prepare(activity, collection, category, query, store, item);
        MerchantCatalogUI.attachBanner(activity, collection);
    }

    /**
     * The activity's own class must declare a field named "root" and a method with exactly this
     * name and these parameter types, because getDeclared* does not search superclasses. Any
     * failure, including an exception thrown by the builder itself, shows the toast and skips
     * restyling.
     */
    private static void invoke(Activity activity, String method, Class<?>[] types, Object... args) {
        try {
            Field rootField = activity.getClass().getDeclaredField("root");
            rootField.setAccessible(true);
            View root = (View) rootField.get(activity);
            // When root sits inside a View parent, that parent becomes the content view again
            // before the builder runs. A null root, or a root with no View parent, leaves the
            // current content view in place.
            ViewParent parent = root == null ? null : root.getParent();
            if (parent instanceof View) {
                activity.setContentView((View) parent);
            }
            Method target = activity.getClass().getDeclaredMethod(method, types);
            target.setAccessible(true);
            target.invoke(activity, args);
            // Screens built by history, profile and tracking are not passed through styleLegacy
            // here.
            if (!method.equals("history") && !method.equals("profile") && !method.equals("tracking")) {
                styleLegacy(activity);
            }
        } catch (Exception ignored) {
            Toast.makeText(activity, "Layanan belum dapat dibuka. Silakan coba lagi.", Toast.LENGTH_LONG).show();
        }
    }

    private static void styleLegacy(Activity activity) {
        // Returns early while either reference screen reports itself active. Every exception below
        // is swallowed, so a missing "content" field or a value that is not a LinearLayout leaves
        // the screen unchanged.
        if (HistoryReference133.active(activity) || ProfileReference134.active(activity)) return;
        try {
            Field contentField = activity.getClass().getDeclaredField("content");
            contentField.setAccessible(true);
            LinearLayout content = (LinearLayout) contentField.get(activity);
            if (content == null) return;

            String title = "SatSet";
            // A leading TextView is taken as the screen title and removed, because the new top bar
            // shows that title instead. Without one, or with a blank title, the title is "SatSet".
            // The title string then picks the screen-specific styling used further down.
            if (content.getChildCount() > 0 && content.getChildAt(0) instanceof TextView) {
                title = ((TextView) content.getChildAt(0)).getText().toString();
                content.removeViewAt(0);
            }
            if (title.trim().isEmpty()) title = "SatSet";

            content.setPadding(dpToPx(activity, 16), dpToPx(activity, 13), dpToPx(activity, 16), dpToPx(activity, 28));
            // decorate styles the children present now. The listener set below styles children
            // added later.
            decorate(activity, content);
            // Runs after the title view has been removed. The first remaining child of the
            // "Pesanan Aktif" screen, if it is a LinearLayout, becomes a rounded green card with
            // an 18dp radius.
            if (title.equals("Pesanan Aktif") && content.getChildCount() > 0 && content.getChildAt(0) instanceof LinearLayout) {
                View empty = content.getChildAt(0);
                empty.setBackground(makeBackground(activity, Color.rgb(235, 251, 241), Color.rgb(205, 232, 212), 18));
                empty.setPadding(dpToPx(activity, 19), dpToPx(activity, 22), dpToPx(activity, 19), dpToPx(activity, 22));
            }
            // Only direct additions to content trigger the listener. decorate then recurses
            // through the added child's subtree as it exists at that moment.
            content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    decorate(activity, child);
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {}
            });
            // For these two titles the listener is removed before the dedicated storyboard fills
            // content, so the views those storyboards add keep their own styling.
            if (title.equals("Pesanan Aktif")) {
                content.setOnHierarchyChangeListener(null);
                TrackingStoryboard.apply(activity, content);
            } else if (title.equals("Profil Customer")) {
                content.setOnHierarchyChangeListener(null);
                ProfileStoryboard.apply(activity, content);
            }

            ViewParent parent = content.getParent();
            // content must leave its current parent before scroll.addView, because Android throws
            // IllegalStateException when a child that already has a parent is added again.
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(content);

            LinearLayout screen = new LinearLayout(activity);
            screen.setOrientation(LinearLayout.VERTICAL);
            screen.setBackgroundColor(Color.rgb(248, 249, 251));

            LinearLayout top = new LinearLayout(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPadding(dpToPx(activity, 18), dpToPx(activity, 17), dpToPx(activity, 16), dpToPx(activity, 17));
            // The "Pesanan Aktif" screen gets a white bar with a dark back arrow and a red "≡
            // SatSet" label. Every other title gets a red bar with white text showing the title
            // itself.
            top.setBackgroundColor(title.equals("Pesanan Aktif") ? Color.WHITE : Color.rgb(219, 0, 24));
            TextView back = new TextView(activity);
            back.setText("‹");
            back.setTextSize(34);
            back.setTextColor(title.equals("Pesanan Aktif") ? Color.rgb(22, 31, 43) : Color.WHITE);
            back.setPadding(0, 0, dpToPx(activity, 18), 0);
            // The back arrow returns to the customer home on every screen, whichever builder
            // produced the current one.
            back.setOnClickListener(v -> show(activity));
            top.addView(back);
            TextView titleView = new TextView(activity);
            titleView.setText(title.equals("Pesanan Aktif") ? "≡ SatSet" : title);
            titleView.setTextSize(21);
            titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            titleView.setTextColor(title.equals("Pesanan Aktif") ? Color.rgb(218, 0, 26) : Color.WHITE);
            top.addView(titleView);
            screen.addView(top);

            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.addView(content);
            // LayoutParams(-1, 0, 1) means match-parent width, zero height and weight 1. The
            // scroll area therefore fills whatever height the top bar and the bottom bar leave.
            screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

            LinearLayout nav = new LinearLayout(activity);
            nav.setBackgroundColor(Color.WHITE);
            String[] labels = { "Beranda", "Pesanan", "Riwayat", "Profil" };
            String[] keys = { "home", "orders", "history", "profile" };
            // Each item gets zero width, 58dp height and weight 1, so the four items split the
            // bar's width equally.
            for (int i = 0; i < 4; i++) {
                int index = i;
                // Item 1 is highlighted for "Pesanan Aktif" and item 3 for "Profil Customer". No
                // item is highlighted on any other screen, so Beranda and Riwayat are never shown
                // as selected here.
                boolean selected = title.equals("Pesanan Aktif") ? index == 1 : title.equals("Profil Customer") && index == 3;
                // Home goes straight to ReliableCustomerHome. The other keys go through a Bridge
                // that has no WebView: "orders" reaches HistoryReference133.showOrders, and
                // "history" and "profile" reach invoke.
                nav.addView(ReliableCustomerHome.navItem(activity, keys[i], labels[i], selected, () -> {
                    if (keys[index].equals("home")) ReliableCustomerHome.show(activity);
                    else new Bridge(activity, null).open(keys[index]);
                }), new LinearLayout.LayoutParams(0, dpToPx(activity, 58), 1));
            }
            // The flag is read into a local and cleared before the bar is added. If an exception
            // is thrown earlier in this method, the flag stays set and applies to the next screen
            // that restyles successfully.
            boolean hideNavigation = hideServiceNav;
            hideServiceNav = false;
            if (!hideNavigation) screen.addView(nav);
            activity.setContentView(screen);
        } catch (Exception ignored) {
        }
    }


    private static int dpToPx(Activity activity, int dp) {
        // Rounds to the nearest pixel. For example, 13dp at density 2.75 gives 35.75 + 0.5 =
        // 36.25, which becomes 36px.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * A stroke of 0 means no border; any other colour draws a 1dp border. Because 0 is also fully
     * transparent, a transparent border cannot be requested this way.
     */
    private static GradientDrawable makeBackground(Activity activity, int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dpToPx(activity, radius));
        if (stroke != 0) d.setStroke(dpToPx(activity, 1), stroke);
        return d;
    }

    /**
     * Button and EditText both extend TextView, so they must be tested before the plain TextView
     * branch. Otherwise they would only have their text colour changed.
     */
    private static void decorate(Activity activity, View view) {
        boolean filled = false;
        if (view instanceof Button) {
            Button button = (Button) view;
            String text = button.getText() == null ? "" : button.getText().toString().toLowerCase();
            // Only the exact suffix "   LIHAT / PESAN ULANG", with three spaces and in upper case,
            // is replaced by a second line. text is then recomputed so the fill test sees the new
            // label.
            if (text.contains("lihat / pesan ulang")) {
                button.setText(button.getText().toString().replace("   LIHAT / PESAN ULANG", "\nLihat detail pesanan   ›"));
                text = button.getText().toString().toLowerCase();
                button.setGravity(Gravity.CENTER_VERTICAL);
                button.setPadding(dpToPx(activity, 18), dpToPx(activity, 10), dpToPx(activity, 12), dpToPx(activity, 10));
            }
            // For example, "Pesan Sekarang" contains "pesan " and is filled red. A relabelled
            // "…\nLihat detail pesanan   ›" has "pesan" followed by "an", not a space, so it stays
            // white.
            filled = !text.contains("pesan ulang") && (text.contains("pesan ") || text.contains("konfirmasi")
                    || text.contains("lanjut") || text.contains("simpan") || text.contains("cari driver") || text.contains("bayar"));
            button.setTextColor(filled ? Color.WHITE : Color.rgb(22, 32, 44));
            button.setAllCaps(false);
            button.setBackground(makeBackground(activity, filled ? Color.rgb(225, 0, 24) : Color.WHITE,
                    filled ? 0 : Color.rgb(228, 231, 236), 12));
            button.setMinHeight(dpToPx(activity, 44));
        } else if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setSingleLine(false);
            input.setTextColor(Color.rgb(22, 32, 44));
            input.setHintTextColor(Color.rgb(110, 119, 130));
            input.setPadding(dpToPx(activity, 13), dpToPx(activity, 10), dpToPx(activity, 13), dpToPx(activity, 10));
            input.setBackground(makeBackground(activity, Color.WHITE, Color.rgb(228, 231, 236), 11));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.rgb(22, 32, 44));
        }
        // Recursion reaches nested groups, so a single call styles a whole subtree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) decorate(activity, group.getChildAt(i));
        }
    }

    public static final class Bridge {
        private final Activity activity;
        private final WebView web;

        Bridge(Activity activity, WebView web) {
            this.activity = activity;
            this.web = web;
        }

        @JavascriptInterface
        public void open(String action) {
            activity.runOnUiThread(() -> {
                // "orders" is tested before the switch and goes to HistoryReference133.showOrders.
                if ("orders".equals(action)) {
                    HistoryReference133.showOrders(activity);
                } else switch (action) {
                case "ride":
                    // "ride" and "kirim" set the flag so the order form that follows has no bottom
                    // bar. "kirim" passes ReliableCustomerHome.selectedKirim as the form's fourth
                    // argument.
                    hideServiceNav = true;
                    form("SatSet Ride");
                    break;
                case "food":
                case "mart":
                    MerchantFilter.select(action);
                    MerchantCatalogUI.show(activity, action);
                    break;
                case "titip":
                    Jastip262.show(activity);
                    break;
                case "kirim":
                    hideServiceNav = true;
                    invoke(activity, "orderForm", new Class[]{ String.class, String.class, String.class, String.class }, "Antar Paket", "", "", ReliableCustomerHome.selectedKirim);
                    break;
                case "profile":
                    invoke(activity, "profile", new Class[]{ boolean.class }, false);
                    break;
                case "orders":
                    invoke(activity, "tracking", new Class[0]);
                    break;
                case "history":
                    invoke(activity, "history", new Class[0]);
                    break;
                case "notifications":
                    invoke(activity, "notificationCenter", new Class[0]);
                    break;
                case "chat":
                    invoke(activity, "orderChat", new Class[0]);
                    break;
                default:
                    break;
                }
            });
        }

        @JavascriptInterface
        public void submit(String kind, String pickup, String destination, String note) {
            activity.runOnUiThread(() -> {
                // A blank pickup or destination stops here with a toast. Otherwise "ride" maps to
                // "SatSet Ride", "kirim" to "Antar Paket", and any other kind to "SatSet Jastip".
                if (pickup.trim().isEmpty() || destination.trim().isEmpty()) {
                    Toast.makeText(activity, "Isi lokasi penjemputan dan tujuan", Toast.LENGTH_SHORT).show();
                    return;
                }
                String service = kind.equals("ride") ? "SatSet Ride" : kind.equals("kirim") ? "Antar Paket" : "SatSet Jastip";
                invoke(activity, "orderForm", new Class[]{ String.class, String.class, String.class, String.class }, service, "", pickup.trim(), note.trim());
                try {
                    // The order form must be built first, because the destination is written into
                    // the activity's "sharedDestination" EditText after orderForm runs. A missing
                    // or null field is ignored.
                    Field field = activity.getClass().getDeclaredField("sharedDestination");
                    field.setAccessible(true);
                    EditText input = (EditText) field.get(activity);
                    if (input != null) input.setText(destination.trim());
                } catch (Exception ignored) {
                }
            });
        }

        public void openRideWithDestination(String destination) {
            activity.runOnUiThread(() -> {
                invoke(activity, "orderForm", new Class[]{ String.class, String.class, String.class, String.class }, "SatSet Ride", "", "", "");
                try {
                    Field field = activity.getClass().getDeclaredField("sharedDestination");
                    field.setAccessible(true);
                    EditText input = (EditText) field.get(activity);
                    // Unlike submit, the destination is written untrimmed.
                    if (input != null) input.setText(destination);
                } catch (Exception ignored) {
                }
            });
        }

        private void form(String service) {
            invoke(activity, "orderForm", new Class[]{ String.class, String.class, String.class, String.class }, service, "", "", "");
        }

        @JavascriptInterface
        public void merchants() {
            // web is null when this Bridge was created by the bottom-bar items of styleLegacy.
            activity.runOnUiThread(() -> MerchantCatalogRead.readWeb(activity, web));
        }

    }
}
