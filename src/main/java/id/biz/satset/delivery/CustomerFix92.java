/*
 * Static helpers for the customer app: saving a profile photo, sending chat text for a
 * CustomerChat.Session read by field name, and a repeating foreground tick per activity.
 * Weak-keyed sets mark in-flight work. sending stops a second send from the same session until the
 * first callback, and photos stops a second photo save per activity and also pauses Google session
 * syncing while a save runs. resume() and pause() keep at most one 15-second tick per activity in
 * watchers.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class CustomerFix92 {
    private static final Set<Object> sending =
            Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    private static final Set<MainActivity> photos =
            Collections.synchronizedSet(
                    Collections.newSetFromMap(new WeakHashMap<MainActivity, Boolean>()));
    private static final Map<Activity, Runnable> watchers = new WeakHashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void sync(Activity activity) {
        // While a profile photo save is in flight, session sync for that activity is skipped.
        if (photos.contains(activity)) return;
        CustomerGoogleSession88.sync(activity);
    }

    /**
     * Reads a declared field by name, so the field names in CustomerChat.Session must stay as a,
     * input and orderId.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Calls Session.load by reflection to redraw the chat. Any failure is swallowed, since the
     * message is already stored.
     */
    private static void refresh(Object session) {
        try {
            Method load = session.getClass().getDeclaredMethod("load");
            load.setAccessible(true);
            load.invoke(session);
        } catch (Exception ignored) {
        }
    }

    public static void photo(MainActivity activity, Uri uri) {
        // add returns false when a save for this activity is already running, so the new pick is
        // refused with a toast.
        if (!photos.add(activity)) {
            activity.runOnUiThread(() ->
                    activity.toast("Foto sebelumnya masih sedang disimpan."));
            return;
        }
        try {
            // The image is read before the session checks. Every failure path below removes the
            // activity from photos, so a later attempt is allowed.
            String image = SatSetImage.read(activity, uri);
            if (activity.appUid == null || activity.appUid.isEmpty() || activity.fb == null) {
                throw new Exception("Session unavailable");
            }
            String uid = CustomerGoogleSession88.session(activity).getString("uid", "");
            if (uid.isEmpty()) throw new Exception("Google session unavailable");
            JSONObject patch = new JSONObject();
            long time = System.currentTimeMillis();
            // One patch at the root writes the same three keys under both paths together. For
            // example, keys such as customers/<appUid>/profilePhoto and
            // customerAccounts/<uid>/profilePhoto.
            for (String prefix : new String[]{
                    "customers/" + activity.appUid + "/",
                    "customerAccounts/" + uid + "/"}) {
                patch.put(prefix + "profilePhotoUrl", image)
                        .put(prefix + "profilePhoto", image)
                        .put(prefix + "profilePhotoUpdatedAt", time);
            }
            activity.fb.patch("/", patch, (ok, body) -> activity.runOnUiThread(() -> {
                photos.remove(activity);
                if (!ok) {
                    activity.toast("Foto belum tersimpan di server. Periksa koneksi dan coba lagi.");
                    return;
                }
                activity.sp.edit()
                        .putString("profilePhoto", image)
                        .putString("profilePhotoUrl", image)
                        .apply();
                if (!activity.isFinishing()) {
                    activity.toast("Foto profil berhasil disimpan di server");
                    activity.profile(false);
                }
            }));
        } catch (Exception error) {
            photos.remove(activity);
            activity.runOnUiThread(() -> activity.toast("Foto belum dapat disimpan. Coba lagi."));
        }
    }

    public static void chat(Object session) {
        // A second tap while a send is pending is ignored, and the flag is cleared only in the
        // callback or the catch block.
        if (sending.contains(session)) return;
        try {
            MainActivity activity = (MainActivity) field(session, "a");
            EditText input = (EditText) field(session, "input");
            String message = input.getText().toString().trim();
            // Whitespace-only input sends nothing and sets no flag.
            if (message.isEmpty()) return;
            String orderId = (String) field(session, "orderId");
            JSONObject payload = new JSONObject()
                    .put("sender", "Customer")
                    .put("senderUid", activity.appUid)
                    .put("message", message)
                    .put("createdAt", System.currentTimeMillis());
            sending.add(session);
            // A random UUID with dashes removed, 32 hex characters, is used as the message key.
            activity.fb.put("/chats/" + orderId + "/" + UUID.randomUUID().toString()
                    .replace("-", ""), payload, (ok, body) -> activity.runOnUiThread(() -> {
                sending.remove(session);
                if (activity.isFinishing()) return;
                if (ok) {
                    // The field is cleared only if it still holds the sent text, so anything typed
                    // during the send is kept.
                    if (input.getText().toString().trim().equals(message)) {
                        input.setText("");
                    }
                    refresh(session);
                } else {
                    activity.toast("Pesan gagal dikirim. Teks tetap tersimpan; tekan kirim untuk mencoba lagi.");
                }
            }));
        } catch (Exception error) {
            sending.remove(session);
            try {
                MainActivity activity = (MainActivity) field(session, "a");
                activity.toast("Pesan belum dapat dikirim. Teks tetap tersimpan.");
            } catch (Exception ignored) {
            }
        }
    }

    public static void resume(Activity activity) {
        // Cancels any earlier tick first, so repeated resume calls never leave two ticks running
        // for one activity.
        pause(activity);
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // The tick stops itself once the activity is finishing. Otherwise it repeats every
                // 15 seconds until pause() is called.
                if (activity.isFinishing()) {
                    pause(activity);
                    return;
                }
                CustomerBackground84.foregroundTick(activity);
                handler.postDelayed(this, 15000L);
            }
        };
        watchers.put(activity, tick);
        handler.post(tick);
    }

    public static void pause(Activity activity) {
        Runnable tick = watchers.remove(activity);
        if (tick != null) handler.removeCallbacks(tick);
    }
}
