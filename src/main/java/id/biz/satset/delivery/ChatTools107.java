/*
 * Runs the chat's emoji tool and a camera flow that goes from permission request to capture to a
 * send-or-discard confirmation. Between steps the flow keeps two statics: pending, a weak
 * reference to the session, and output, the capture file's Uri. camera sets pending, launch sets
 * output, and result clears both before it acts. Capture files sit in a cache folder under the
 * app's FileProvider authority, and cleanup leaves Uris of any other authority untouched. One
 * class serves as both listener types, and mode picks the behaviour.
 */
package id.biz.satset.delivery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.ref.WeakReference;

public class ChatTools107 implements DialogInterface.OnClickListener, View.OnClickListener {
    static final String FILE_AUTHORITY = "id.biz.satset.delivery.chatfiles107";
    static final int REQUEST_CAMERA = 1799, REQUEST_PERMISSION = 1800;
    /**
     * Weak, so the static does not keep a closed session or its activity from being collected.
     */
    static WeakReference pending;
    static Uri output;
    static String[] emojis = new String[]{"😀", "😊", "😂", "🙏", "👍", "👌", "📍", "✅"};
    /**
     * mode 1 is the emoji chooser and mode 2 the photo confirmation; uri is set only for mode 2.
     */
    CustomerChat.Session chat; Uri uri; int mode;

    ChatTools107(CustomerChat.Session s, int m) { chat = s; mode = m; }
    public static void addEmoji(CustomerChat.Session s, LinearLayout row) {
        Button emoji = s.button("☺", 0xFFFFF5DE);
        emoji.setTextColor(ChatStyle287.NAVY); emoji.setTextSize(22); emoji.setContentDescription("Pilih emotikon");
        emoji.setOnClickListener(new ChatTools107(s, 1));
        // The button is 36 dp wide and 48 dp tall, and its padding is cleared so the glyph is not
        // squeezed by default insets.
        int size = s.dp(36); row.addView(emoji, new LinearLayout.LayoutParams(size, s.dp(48))); emoji.setPadding(0, 0, 0, 0);
    }
    public static void attachments(CustomerChat.Session s) { id.biz.satset.delivery.ChatStyle287.attachments(s); }
    public static void camera(CustomerChat.Session s) {
        Activity a = s.activity; pending = new WeakReference(s);
        // Without camera permission a request goes out and launch runs later from permission;
        // otherwise the camera starts right away.
        if (a.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) a.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
        else launch(s);
    }
    /**
     * Errors are swallowed, and a null Uri is skipped.
     */
    public static void cleanup(Context c, Uri u) { try { if (u != null && FILE_AUTHORITY.equals(u.getAuthority())) { c.getContentResolver().delete(u, null, null); c.revokeUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } } catch (Exception e) {} }
    /**
     * The Uri goes in both EXTRA_OUTPUT and ClipData, with read and write flags, so the camera app
     * is allowed to write the file. On any failure the partial state is cleared and the user is
     * sent to the gallery.
     */
    static void launch(CustomerChat.Session s) { try { MainActivity a = s.activity; File dir = new File(a.getCacheDir(), "chat-camera107"); dir.mkdirs(); Uri u = FileProvider.getUriForFile(a, FILE_AUTHORITY, File.createTempFile("location-", ".jpg", dir)); output = u; Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, u); camera.setClipData(ClipData.newRawUri("Foto lokasi", u)); camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); a.startActivityForResult(camera, REQUEST_CAMERA); } catch (Exception e) { MainActivity a = s.activity; cleanup(a, output); pending = null; output = null; a.toast("Kamera tidak dapat dibuka. Silakan pilih foto dari galeri."); } }
    /**
     * Other request codes are ignored, as is a session that is gone, closed or tied to another
     * activity. An empty results array counts as a denial.
     */
    public static void permission(Activity a, int code, int[] results) { if (code != REQUEST_PERMISSION || pending == null) return; CustomerChat.Session s = (CustomerChat.Session) pending.get(); if (s == null || s.activity != a || s.closed) return; if (results.length != 0 && results[0] == PackageManager.PERMISSION_GRANTED) launch(s); else { pending = null; s.activity.toast("Izin kamera belum diberikan. Anda tetap dapat memilih foto dari galeri."); } }
    public static void preview(CustomerChat.Session s, Uri u) {
        if (u == null) return;
        // The dialog cannot be cancelled, so the file is only sent or dropped through a button.
        // Reaching the end without returning means no dialog appeared, and the file is deleted.
        try { Activity a = s.activity; if (!a.isFinishing() && !a.isDestroyed() && !s.closed) { AlertDialog.Builder b = new AlertDialog.Builder(a); b.setTitle("Kirim foto lokasi?"); b.setMessage("Bagikan foto ini kepada driver agar titik pertemuan lebih mudah ditemukan."); b.setCancelable(false); ChatTools107 listen = new ChatTools107(s, 2); listen.uri = u; b.setPositiveButton("Kirim", listen); b.setNegativeButton("Batal", listen); show(b); return; } }
        catch (Throwable e) {}
        cleanup(s.activity, u);
    }
    public static void result(Activity a, int code, int result) {
        // Both statics are read and cleared first, so a later result cannot reuse them.
        if (code != REQUEST_CAMERA) return; WeakReference ref = pending; Uri u = output; pending = null; output = null;
        CustomerChat.Session s = ref != null ? (CustomerChat.Session) ref.get() : null;
        // The file is deleted when the capture was cancelled or came back to another activity or a
        // closed session.
        if (s == null || s.activity != a || s.closed || result != Activity.RESULT_OK) cleanup(a, u); else if (u != null) preview(s, u);
    }
    static void show(AlertDialog.Builder b) { ChatMedia286.show(b); }
    @Override
    public void onClick(DialogInterface d, int w) {
        if (chat.closed) return;
        // Selection values of -1 become 0 and end is raised to start, so a missing or reversed
        // selection inserts at start, while a selection 2..5 is replaced by the emoji.
        if (mode == 1) { String value = emojis[w]; EditText input = chat.input; int start = Math.max(input.getSelectionStart(), 0), end = Math.max(input.getSelectionEnd(), start); input.getText().replace(start, end, value); return; }
        if (mode == 2) { Uri u = uri; if (w == DialogInterface.BUTTON_POSITIVE) chat.sendImage(u); else cleanup(chat.activity, u); return; }
        // Reached for any mode other than 1 or 2: item 0 opens the camera and any other item the
        // gallery.
        if (w == 0) camera(chat); else chat.gallery();
    }
    @Override
    public void onClick(View v) {
        EmojiPanel110.show(chat);
    }
}
