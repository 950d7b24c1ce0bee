package id.biz.satset.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the confirmation for a chat photo, with the send button in the chat's navy and cancel
 * muted. An error here reaches ChatTools107.preview, which then deletes the photo.
 */
final class ChatMedia286 {
    private ChatMedia286() {
    }

    static void show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ChatStyle287.NAVY);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFF657384);
    }
}
