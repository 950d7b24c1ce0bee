package id.biz.satset.delivery;

import org.json.JSONObject;

/**
 * call() only stores the result. run() applies it on the UI thread.
 */
final class HistoryReference133$Request implements FirebaseRest.Done, Runnable {
    final HistoryReference133.Session session; boolean ok; String payload;

    HistoryReference133$Request(HistoryReference133.Session session) {
        this.session = session;
    }

        @Override public void call(boolean ok, String payload) { this.ok = ok; this.payload = payload; session.activity.runOnUiThread(this); }
        @Override public void run() {
            if (!session.alive()) {
                return;
            }
            session.loading133 = false;
            if (!ok) {
                session.error133 = true;
                // On failure the raw payload becomes the error message.
                session.errorMessage196 = payload;
            } else {
                try {
                    // A null or JSON-null body becomes an empty object, meaning no orders rather
                    // than an error.
                    session.order = new JSONObject(payload == null || "null".equals(payload) ? "{}" : payload);
                    session.error133 = false;
                } catch (Exception e) {
                    session.error133 = true;
                    session.errorMessage196 = "Respons pesanan belum dapat dibaca.";
                }
            }
            session.emit();
            // Starts only after a successful parse on the orders196 page.
            if (ok && !session.error133 && session.orders196) OrdersTracker295.start(session);
        }
}
