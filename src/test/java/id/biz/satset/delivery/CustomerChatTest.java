/*
 * Drives the chat between customer and driver through MainActivity.orderChat against StandIn.
 * Before each test, an ACCEPTED order with an assigned driver is written under a per-test id,
 * stored as activeOrder, and MainActivity is built. Helpers search the chat dialog's view tree for
 * the composer, for controls by content description and for shown texts, and read the order's
 * messages back as JSON text. The tests cover sending, refusing blank text, a driver message that
 * notifies once while the chat is closed and is marked read when opened, and a picked photo sent
 * as a JPEG data URL.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Chat with the driver: through MainActivity.orderChat and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomerChatTest {
    // Each test its own order: the chat state of an order outlives a test in this JVM.
    final String ORDER = "SST-chat" + Long.toHexString(System.nanoTime());
    Application app;
    String uid;
    MainActivity activity;

    @Before public void activeOrderWithDriver() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        uid = StandIn.signIn(app, true);
        StandIn.write("orders/" + ORDER, new JSONObject().put("id", ORDER).put("customerUid", uid)
                .put("status", "ACCEPTED").put("driverUid", "driver-budi").put("driverName", "Budi Santoso")
                .put("driverPlate", "B 1234 SST").put("createdAt", System.currentTimeMillis()));
        // The activeOrder entry in the customer preferences points MainActivity and the poll at
        // this test's order.
        app.getSharedPreferences("customer", Context.MODE_PRIVATE).edit().putString("activeOrder", ORDER).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Dialog openChat() throws Exception {
        // orderChat shows a dialog; waiting for the driver's name in it means the order has been
        // loaded into the chat.
        activity.orderChat();
        Dialog chat = ShadowDialog.getLatestDialog();
        StandIn.idleUntil(() -> text(chat, "Budi Santoso") != null);
        return chat;
    }

    @Test public void sentTextIsInTheOrdersMessagesAndInTheList() throws Exception {
        Dialog chat = openChat();
        input(chat).setText("Saya tunggu di lobi");
        // The send control is found by its content description, not by a view id.
        view(chat, "Kirim pesan").performClick();
        StandIn.idleUntil(() -> messages().contains("Saya tunggu di lobi"));
        StandIn.idleUntil(() -> text(chat, "Saya tunggu di lobi") != null);
        // A successful send empties the composer; the blank case below leaves the text in place.
        assertEquals("", input(chat).getText().toString());
    }

    @Test public void emptyTextIsNotSent() throws Exception {
        Dialog chat = openChat();
        input(chat).setText("   ");
        view(chat, "Kirim pesan").performClick();
        // A plain idle is enough here because a blank message must start no write at all, so the
        // messages node stays null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(StandIn.read("orders/" + ORDER + "/messages"));
        assertEquals("   ", input(chat).getText().toString());
    }

    @Test public void driverMessageNotifiesOnceWhileClosedThenShowsAndIsReadInTheChat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // senderUid is the driver's uid, so the poll treats this message as incoming.
        StandIn.write("orders/" + ORDER + "/messages/driver-m1", new JSONObject().put("sender", "Driver")
                .put("senderUid", "driver-budi").put("message", "Saya sudah di depan").put("createdAt", System.currentTimeMillis()));
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        poll();
        // One poll raises one chat notice; after the tray is cleared, a second poll must not raise
        // it again.
        assertEquals(1, chatNotices(tray));
        tray.cancelAll();
        poll();
        assertEquals(0, chatNotices(tray));

        Dialog chat = openChat();
        StandIn.idleUntil(() -> text(chat, "Saya sudah di depan") != null);
        // Opening the chat shows the message and writes a readAt field into it in the backend.
        StandIn.idleUntil(() -> messages().contains("\"readAt\""));
    }

    @Test public void confirmedPhotoIsSentAsDataUrl() throws Exception {
        Dialog chat = openChat();
        // Galeri starts an activity for result; the test answers it with a real PNG it writes to
        // the cache directory.
        view(chat, "Galeri").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        File file = new File(app.getCacheDir(), "lokasi.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The app asks for confirmation before sending the picked image; its positive button sends
        // it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picture is sent as JPEG even though a PNG was picked. Android's org.json writes '/'
        // as '\/' in toString, hence the escaped slash in the match.
        StandIn.idleUntil(() -> messages().contains("\"image\":\"data:image\\/jpeg;base64,"));
    }

    void poll() throws Exception {
        boolean[] done = {false};
        // Poll is run directly with a completion callback, so the wait covers exactly one pass.
        new CustomerBackground84.Poll(app, true).run(() -> done[0] = true);
        StandIn.idleUntil(() -> done[0]);
    }

    int chatNotices(NotificationManager tray) {
        int count = 0;
        for (Notification notice : shadowOf(tray).getAllNotifications())
            if ("Pesan baru dari driver".equals(notice.extras.getString(Notification.EXTRA_TITLE))) count++;
        return count;
    }

    /** The order's messages as JSON text, "" while there are none. */
    String messages() {
        try {
            Object messages = StandIn.read("orders/" + ORDER + "/messages");
            // A null node means no message has been written yet.
            return messages == null ? "" : messages.toString();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    static EditText input(Dialog chat) {
        // Breadth-first walk over a list that grows while i advances: children are appended as
        // their parent is visited, so the first EditText in level order is taken as the composer.
        ArrayList<View> all = new ArrayList<>(java.util.Collections.singletonList(chat.getWindow().getDecorView()));
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof EditText) return (EditText) all.get(i);
            if (all.get(i) instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) all.get(i)).getChildCount(); c++) all.add(((ViewGroup) all.get(i)).getChildAt(c));
        }
        throw new AssertionError("no composer");
    }

    static View view(Dialog chat, String description) {
        ArrayList<View> all = new ArrayList<>();
        chat.getWindow().getDecorView().findViewsWithText(all, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // A missing control fails with its description as the message.
        assertTrue(description, !all.isEmpty());
        return all.get(0);
    }

    static TextView text(Dialog chat, String value) {
        ArrayList<View> all = new ArrayList<>();
        chat.getWindow().getDecorView().findViewsWithText(all, value, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitive substrings, so exact equality is checked
        // again. EditText is excluded so text typed in the composer does not count as a shown
        // message.
        for (View view : all) if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().equals(value)) return (TextView) view;
        return null;
    }
}
