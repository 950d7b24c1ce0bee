package id.biz.satset.delivery;

import android.view.View;

/**
 * The unsent text of each order's chat, kept in the activity's preferences across openings, and
 * whether the message list is close enough to its end to follow new messages.
 */
final class ChatDraft141 {
    private ChatDraft141() {
    }

    static void install(CustomerChat.Session session) {
        String draft = session.a.sp.getString(key(session), "");
        if (draft.isEmpty()) return;
        session.input.setText(draft);
        session.input.setSelection(draft.length());
    }

    // Runs on every close, so it only writes what the input holds now.
    static void save(CustomerChat.Session session) {
        if (session.input == null) return;
        String draft = session.input.getText().toString();
        if (draft.trim().isEmpty()) session.a.sp.edit().remove(key(session)).apply();
        else session.a.sp.edit().putString(key(session), draft).apply();
    }

    /**
     * True when the end of the list is at most 96 dp below the visible part, and always while the
     * list is still empty or not laid out, as on the first render.
     */
    static boolean nearBottom(CustomerChat.Session session) {
        View content = session.scroll.getChildAt(0);
        if (content == null) return true;
        int hidden = content.getBottom() - session.scroll.getScrollY() - session.scroll.getHeight();
        return hidden <= session.dp(96);
    }

    static String key(CustomerChat.Session session) {
        return "chat141_" + session.orderId;
    }
}
