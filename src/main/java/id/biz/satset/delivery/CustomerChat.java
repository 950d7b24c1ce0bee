/*
 * Shows a full-screen chat dialog between the customer and the driver for the active order, one
 * session per activity. open() replaces any earlier session, builds the header, note, message list
 * and composer, then loads the order once and starts a poll that re-reads the chat every 2.5
 * seconds. Each poll result is rendered only when its JSON text differs from the previous one,
 * with messages sorted by createdAt. Typed text is sent through CustomerFix92.chat, which reads
 * the Session fields by name. Picked images come back through onActivityResult to the live
 * session, and closing the dialog stops the poll and removes the session from ACTIVE.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class CustomerChat {

    /**
     * Request code shared by startActivityForResult in gallery and the check in
     * onActivityResult.
     */
    private static final int PICK_IMAGE = 0x10F;
    /**
     * Holds one live chat session per activity. A session removes itself when it closes, and the
     * poll closes it once its activity is destroyed.
     */
    private static final WeakHashMap<Activity, Session> ACTIVE = new WeakHashMap<>();

    private CustomerChat() {
    }

    /**
     * Returns true whenever the request code is PICK_IMAGE, even if no session is live or the pick
     * was cancelled, so the caller treats that result as handled. Any other code returns false for
     * other handlers.
     */
    public static boolean onActivityResult(Activity activity, int requestCode,
                                           int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE) return false;
        // ACTIVE has weak keys, so a session whose activity was garbage-collected is simply absent
        // here and the picked image is dropped.
        Session session = ACTIVE.get(activity);
        if (session != null
                && resultCode == Activity.RESULT_OK
                && data != null
                && data.getData() != null) {
            ChatTools107.preview(session, data.getData());
        }
        return true;
    }

    public static void open(MainActivity activity) {
        // With no active order id there is nothing to chat about, so only a toast is shown and no
        // session is created.
        if (activity.activeId == null || activity.activeId.length() == 0) {
            activity.toast("Belum ada pesanan aktif");
            return;
        }
        Session previous = ACTIVE.get(activity);
        // The dismiss listener is removed before dismiss because the listener runs later. If it
        // ran close() after the new session was stored, ACTIVE.remove(a) would drop the new
        // session. close() is instead called directly, before the put below.
        if (previous != null) {
            previous.dialog.setOnDismissListener(null);
            previous.dialog.dismiss();
            previous.close();
        }
        Session session = new Session(activity, activity.activeId);
        ACTIVE.put(activity, session);
        session.open();
    }

    static final class Session {

        // Field names "a", "input" and "orderId" are read reflectively by CustomerFix92.
        final MainActivity a, activity;
        final String orderId;
        /**
         * Main-looper handler, so the poll and delayed scrolls run on the UI thread that owns the
         * views.
         */
        final Handler handler = new Handler(Looper.getMainLooper());

        Dialog dialog;
        ScrollView scroll;
        LinearLayout messages;
        EditText input;
        TextView title;
        TextView plate;
        TextView avatar;
        String phone = "";

        /**
         * closed only ever goes from false to true. loading keeps at most one chat fetch in
         * flight. lastRender holds the last rendered JSON text, so an identical poll skips the
         * rebuild.
         */
        boolean closed;
        boolean loading;
        String lastRender;
        boolean scrollBottom;

        // Reloads the chat every 2.5 seconds until the session is closed.
        final Runnable poll = new Runnable() {
            // Stops itself once the activity is destroyed, so a dialog left open on a dead
            // activity does not keep polling.
            @Override
            public void run() {
                if (a.isDestroyed()) {
                    close();
                    return;
                }
                load();
                // A tick reschedules itself only while open. close() also removes any pending
                // tick, so no further ticks run after close.
                if (!closed) handler.postDelayed(this, 2500);
            }
        };

        Session(MainActivity a, String orderId) {
            // Both names refer to the same MainActivity. The phone starts from the activity's
            // driver phone and is replaced when the order loads.
            this.a = activity = a;
            this.orderId = orderId;
            this.phone = a.activeDriverPhone != null
                    ? a.activeDriverPhone : "";
        }

        void open() {
            // Marks this order as being viewed. close() clears the flag, so every open is paired
            // with a close through the dismiss listener or open() replacing the session.
            ChatNotify286.viewing(orderId, true);
            dialog = new Dialog(a);

            LinearLayout root = new LinearLayout(a);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xfff7f9fc);

            LinearLayout top = new LinearLayout(a);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPadding(dp(10), dp(7), dp(8), dp(7));
            top.setBackgroundColor(ChatStyle287.NAVY);
            Button back = button("‹", ChatStyle287.NAVY);
            back.setTextSize(30);
            top.addView(back, new LinearLayout.LayoutParams(dp(46), dp(52)));

            avatar = text("D", 18, Color.WHITE, true);
            avatar.setGravity(Gravity.CENTER);
            avatar.setBackground(round(0xffb28b3e, 40));
            top.addView(avatar, new LinearLayout.LayoutParams(dp(43), dp(43)));

            LinearLayout identity = new LinearLayout(a);
            identity.setOrientation(LinearLayout.VERTICAL);
            identity.setPadding(dp(10), 0, 0, 0);
            title = text("Driver", 16, Color.WHITE, true);
            identity.addView(title);
            plate = text("Plat belum tersedia", 11, 0xffe5ecf4, false);
            identity.addView(plate);
            top.addView(identity, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(top, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(66)));

            addCommunicationNote(root);

            scroll = new ScrollView(a);
            messages = new LinearLayout(a);
            messages.setOrientation(LinearLayout.VERTICAL);
            messages.setPadding(dp(10), dp(12), dp(10), dp(12));
            scroll.addView(messages, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            LinearLayout composer = new LinearLayout(a);
            composer.setGravity(Gravity.BOTTOM);
            composer.setPadding(dp(7), dp(6), dp(7), dp(7));
            composer.setBackgroundColor(Color.WHITE);
            Button attach = button("＋", Color.WHITE);
            attach.setTextColor(ChatStyle287.NAVY);
            attach.setTextSize(27);
            composer.addView(attach, new LinearLayout.LayoutParams(dp(48), dp(50)));
            input = new EditText(a);
            input.setHint("Ketik pesan");
            input.setTextSize(15);
            input.setMaxLines(4);
            input.setPadding(dp(15), dp(8), dp(15), dp(8));
            input.setBackground(round(Color.WHITE, 24));
            composer.addView(input, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button send = button("➤", ChatStyle287.NAVY);
            send.setTextSize(20);
            LinearLayout.LayoutParams sendParam = new LinearLayout.LayoutParams(dp(50), dp(50));
            sendParam.setMargins(dp(7), 0, 0, 0);
            composer.addView(send, sendParam);
            root.addView(composer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ChatPresentation425.install(this, root, composer);

            // The window background is made transparent so only root's own colour shows.
            // SOFT_INPUT_ADJUST_RESIZE shrinks the layout when the keyboard appears, keeping the
            // composer visible above it.
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            dialog.setOnDismissListener(d -> close());
            dialog.show();
            // The window is sized to MATCH_PARENT after show(), so the dialog covers the whole
            // screen instead of keeping its default dialog size.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }

            back.setOnClickListener(v -> dialog.dismiss());
            send.setOnClickListener(v -> sendText());
            attach.setOnClickListener(v -> pick());

            ChatDraft141.install(this);
            // Fetches the order once to fill in the driver identity and phone. A failed request
            // leaves the header defaults, and a parse error is ignored.
            a.fb.get("/orders/" + orderId, (ok, body) -> {
                if (!ok) return;
                try {
                    // A path with no data comes back as the text null, which is not a JSON object,
                    // so it is treated as an empty object.
                    JSONObject order = new JSONObject(body.equals("null") ? "{}" : body);
                    ChatIdentity107.order(this, order);
                    ChatPresentation425.bindOrder(this, order);
                    // driverPhone is preferred, then driverWhatsapp, and the current phone is kept
                    // when neither key is present.
                    phone = order.optString("driverPhone", order.optString("driverWhatsapp", phone));
                } catch (Exception ignored) {
                }
            });
            // The first poll runs right away on the next loop turn. Later polls follow every 2.5
            // seconds.
            handler.post(poll);
        }

        void close() {
            // These two calls run on every close() call, even a repeated one. Only the state
            // change below is guarded by closed.
            ChatNotify286.viewing(orderId, false);
            ChatDraft141.save(this);
            if (closed) return;
            closed = true;
            handler.removeCallbacks(poll);
            // Removes by activity key, which is why open() detaches the old dismiss listener
            // before a new session is stored.
            ACTIVE.remove(a);
        }

        void load() {
            // Called on every tick, even while a fetch is in flight.
            ChatPresentation425.sync(this);
            if (closed || loading) return;
            loading = true;
            a.fb.get("/chats/" + orderId, (ok, body) -> {
                // loading is cleared before the closed check, so a fetch that finishes after close
                // does not leave the flag set.
                loading = false;
                if (closed || !ok) return;
                try {
                    render(new JSONObject(body.equals("null") ? "{}" : body));
                } catch (Exception ignored) {
                }
            });
        }

        /**
         * ChatBadge113.read runs before the duplicate check, so it sees every poll result,
         * including unchanged ones.
         */
        void render(JSONObject data) {
            ChatBadge113.read(this, data);
            String signature = data.toString();
            if (signature.equals(lastRender)) return;
            lastRender = signature;
            // Taken before the views are cleared, so the list scrolls to the new bottom only if
            // the user was already near the bottom. A user reading older messages is not moved.
            scrollBottom = ChatDraft141.nearBottom(this);
            ArrayList<JSONObject> rows = new ArrayList<>();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                // Only object values count as messages. Keys holding plain values are skipped.
                JSONObject message = data.optJSONObject(keys.next());
                if (message != null) rows.add(message);
            }
            Collections.sort(rows, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject left, JSONObject right) {
                    // A missing createdAt reads as 0 and sorts first. Collections.sort is stable,
                    // so equal times keep the order of data.keys().
                    return Long.compare(left.optLong("createdAt"), right.optLong("createdAt"));
                }
            });

            messages.removeAllViews();
            ChatPresentation425.resetDates(this);
            if (rows.isEmpty()) {
                TextView empty = text("Belum ada pesan.\nMulai percakapan dengan driver.",
                        14, 0xff68727d, false);
                empty.setGravity(Gravity.CENTER);
                messages.addView(empty, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));
            }
            for (JSONObject message : rows) addBubble(message);
            ChatPresentation425.addPolicy(this);
            // The scroll is delayed 80 ms so the new rows are laid out before fullScroll measures
            // the content.
            if (scrollBottom) {
                handler.postDelayed(() -> scroll.fullScroll(View.FOCUS_DOWN), 80);
            }
        }

        void addBubble(JSONObject item) {
            ChatPresentation425.addDate(this, item);
            // Lower-cased with Locale.ROOT so the check does not depend on the device language.
            // For example, sender "Customer" becomes "customer" and counts as mine, as does any
            // message whose senderUid equals appUid.
            String sender = item.optString("sender").toLowerCase(Locale.ROOT);
            boolean mine = sender.contains("customer")
                    || item.optString("senderUid").equals(a.appUid);
            LinearLayout row = new LinearLayout(a);
            row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            LinearLayout bubble = new LinearLayout(a);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(dp(11), dp(8), dp(11), dp(6));
            bubble.setBackground(round(mine ? 0xffff55de : Color.WHITE, 13));
            // The image key is tried first, then photo. Only data URIs starting with data:image
            // are decoded, and a null decode leaves the bubble without a picture.
            String image = item.optString("image", item.optString("photo", ""));
            if (image.startsWith("data:image")) {
                Bitmap photo = SatSetImage.decode(image);
                if (photo != null) {
                    ImageView picture = new ImageView(a);
                    picture.setImageBitmap(photo);
                    PhotoZoom108.bind(picture, photo);
                    picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    picture.setAdjustViewBounds(true);
                    bubble.addView(picture, new LinearLayout.LayoutParams(
                            dp(220), dp(165)));
                }
            }
            // The message key is tried first, then text. An empty result adds no text line, so an
            // image-only bubble shows just the picture and time.
            String message = item.optString("message", item.optString("text", ""));
            if (message.length() > 0) {
                bubble.addView(text(message, 15, ChatStyle287.NAVY, false));
            }
            String time = new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date(item.optLong("createdAt", System.currentTimeMillis())));
            TextView stamp = text(time + (mine ? "  ✓✓" : ""),
                    10, 0xff718096, false);
            stamp.setGravity(Gravity.RIGHT);
            bubble.addView(stamp);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 55 dp margin on the side away from the sender keeps the bubble off the far edge.
            // Own messages leave 55 dp on the left, the driver's on the right.
            params.setMargins(mine ? dp(55) : 0, dp(3), mine ? 0 : dp(55), dp(3));
            row.addView(bubble, params);
            ChatPresentation425.styleBubble(this, row, bubble);
            messages.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void addCommunicationNote(LinearLayout root) {
            TextView note = text("Chat dan telepon tersedia selama pesanan berlangsung.\nChat ditutup 30 menit setelah pesanan selesai.",
                    12, 0xff66788e, false);
            note.setPadding(dp(16), dp(10), dp(16), dp(10));
            note.setBackgroundColor(0xfff1f5fa);
            root.addView(note);
        }

        void sendText() {
            CustomerFix92.chat(this);
        }

        void pick() {
            ChatTools107.attachments(this);
        }

        void gallery() {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                // The result returns through the activity to CustomerChat.onActivityResult, which
                // finds this session in ACTIVE by the same request code.
                a.startActivityForResult(intent, PICK_IMAGE);
            } catch (Exception error) {
                a.toast("Galeri tidak dapat dibuka");
            }
        }

        /**
         * image is expected to be non-null, since its length is read. An empty string sends a
         * text-only payload.
         */
        void send(String message, String image) {
            try {
                JSONObject payload = new JSONObject()
                        .put("sender", "Customer")
                        .put("senderUid", a.appUid)
                        .put("message", message)
                        .put("createdAt", System.currentTimeMillis());
                if (image.length() > 0) payload.put("image", image);
                // The path key is the current time in milliseconds. The chat is reloaded after
                // both success and failure, so the list reflects the server either way.
                a.fb.put("/chats/" + orderId + "/" + System.currentTimeMillis(), payload, (ok, body) -> {
                    if (!ok) a.toast("Pesan gagal dikirim");
                    load();
                });
            } catch (Exception error) {
                a.toast("Pesan gagal disusun");
            }
        }

        // Reads the picked image off the main thread, then sends it as a chat message.
        void sendImage(Uri uri) {
            new Thread(() -> {
                try {
                    String image = SatSetImage.read(a, uri);
                    // The URI is cleaned up on both the success and failure paths, after reading
                    // and before any UI work.
                    ChatTools107.cleanup(a, uri);
                    a.runOnUiThread(() -> send("", image));
                } catch (Exception error) {
                    ChatTools107.cleanup(a, uri);
                    a.runOnUiThread(() -> a.toast("Foto belum dapat dibaca"));
                }
            }).start();
        }

        String shortId(String id) {
            // Keeps only the last 8 characters. For example, "order12345678" (13 characters)
            // becomes "12345678". Ids of 8 characters or fewer are returned unchanged.
            return id.length() > 8 ? id.substring(id.length() - 8) : id;
        }

        Button button(String text, int color) {
            Button button = new Button(a);
            button.setText(text);
            button.setTextColor(Color.WHITE);
            button.setBackground(round(color, 25));
            button.setAllCaps(false);
            // Minimum width and height are zeroed so the layout params set by the caller, such as
            // 46×52 dp, decide the size.
            button.setMinWidth(0);
            button.setMinHeight(0);
            return button;
        }

        TextView text(String value, int size, int color, boolean bold) {
            TextView view = new TextView(a);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(color);
            if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
            return view;
        }

        GradientDrawable round(int color, int radius) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadius(dp(radius));
            return shape;
        }

        int dp(int value) {
            // Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.75,
            // dp(10) = (int)(27.5 + 0.5) = 28.
            return (int) (value * a.getResources().getDisplayMetrics().density + .5f);
        }
    }
}
