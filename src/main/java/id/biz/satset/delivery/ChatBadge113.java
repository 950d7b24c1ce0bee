package id.biz.satset.delivery;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Read receipts and the unread count of the order chat. The open chat acknowledges the driver's
 * messages as read; the ride page acknowledges them as delivered and shows how many are unread.
 */
final class ChatBadge113 {
    private ChatBadge113() {
    }

    static void read(CustomerChat.Session session, JSONObject chats) {
        ReceiptAck685.received(session.a, session.orderId, chats, true);
    }

    /**
     * Runs on every ride poll; one chat read at a time. The page gets "chatBadge113" with the
     * count of driver messages that have no read receipt yet.
     */
    static void poll(RideUI.Session session) {
        if (!session.alive() || session.badgeLoading || session.order == null) return;
        String id = session.order.optString("id");
        if (!MartModel.validId(id)) return;
        session.badgeLoading = true;
        session.activity.fb.get("/chats/" + id, (ok, body) -> session.activity.runOnUiThread(() -> {
            session.badgeLoading = false;
            if (!ok || !session.alive() || session.order == null || !id.equals(session.order.optString("id"))) return;
            try {
                JSONObject chats = new JSONObject("null".equals(body) ? "{}" : body);
                ReceiptAck685.received(session.activity, id, chats, false);
                int unread = 0;
                Iterator<String> keys = chats.keys();
                while (keys.hasNext()) {
                    JSONObject message = chats.optJSONObject(keys.next());
                    if (message == null) continue;
                    String sender = message.optString("senderUid", message.optString("senderId"));
                    JSONObject receipt = message.optJSONObject("customerReceipt");
                    if (!sender.isEmpty() && !sender.equals(session.activity.appUid)
                            && (receipt == null || receipt.optLong("readAt") <= 0)) unread++;
                }
                session.emit("chatBadge113", new JSONObject().put("orderId", id).put("unread", unread));
            } catch (Exception ignored) {
            }
        }));
    }
}
