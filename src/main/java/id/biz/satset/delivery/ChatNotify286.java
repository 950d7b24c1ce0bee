package id.biz.satset.delivery;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import android.content.Context;

import org.json.JSONObject;

/**
 * New-message notices for the order chat, from the background poll: the order carries its chat
 * under "messages". The newest driver message that the customer has not read yet is posted once;
 * nothing is posted while that order's chat is open.
 */
final class ChatNotify286 {
    private static final Set<String> VIEWING = Collections.synchronizedSet(new HashSet<String>());

    private ChatNotify286() {
    }

    static void viewing(String orderId, boolean viewing) {
        if (viewing) VIEWING.add(orderId);
        else VIEWING.remove(orderId);
    }

    static void snapshot(Context context, String orderId, JSONObject order) {
        JSONObject messages = order.optJSONObject("messages");
        if (messages == null || VIEWING.contains(orderId)) return;
        String uid = CustomerBackground84.sp(context).getString("uid", "");
        String newest = null;
        JSONObject latest = null;
        Iterator<String> keys = messages.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject message = messages.optJSONObject(key);
            // The customer's own messages and those already read (a read receipt) are skipped.
            if (message == null || message.optString("sender").toLowerCase(Locale.ROOT).contains("customer")
                    || message.optString("senderUid").equals(uid)) continue;
            JSONObject receipt = message.optJSONObject("customerReceipt");
            if (receipt != null && receipt.optLong("readAt") > 0) continue;
            if (latest == null || message.optLong("createdAt") >= latest.optLong("createdAt")) {
                latest = message;
                newest = key;
            }
        }
        if (latest == null) return;
        String text = latest.optString("message", latest.optString("text", ""));
        // The message key is the stamp, so each message is posted at most once.
        CustomerBackground84.post(context, "chat286_" + orderId, newest, "Pesan baru dari driver",
                text.isEmpty() ? "Driver mengirim foto" : text,
                CustomerBackground84.mainIntent(context).putExtra("satsetOpenOrder", orderId));
    }
}
