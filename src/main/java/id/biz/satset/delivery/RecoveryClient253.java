/*
 * When a WebView's renderer process dies, puts a notice with a reload button in the dead view's
 * place, then destroys the WebView. Returning true from onRenderProcessGone tells Android the
 * crash was handled, so the app process is not killed along with the renderer.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecoveryClient253 extends WebViewClient {
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Context context = view.getContext();
        Activity activity = null;
        // Unwraps ContextWrapper layers to find the Activity, for at most 12 steps, and stops
        // early if a base context returns itself.
        for (int i = 0; i < 12 && context instanceof ContextWrapper; i++) {
            if (context instanceof Activity) { activity = (Activity) context; break; }
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) break;
            context = next;
        }
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // Saves the position and layout params so the panel takes the same slot as the removed
            // WebView.
            int index = parent.indexOfChild(view);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            parent.removeView(view);
            // If no live Activity is found, the WebView is still removed and its slot is left
            // empty.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                LinearLayout panel = new LinearLayout(activity);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setPadding(24, 24, 24, 24);
                panel.setBackgroundColor(0xFFF5FBFF);
                TextView message = new TextView(activity);
                message.setText("Layar perlu dimuat ulang. Pesanan yang sudah terkirim tetap tersimpan. Periksa tab Pesanan sebelum memesan lagi.");
                message.setTextColor(0xFF071743);
                panel.addView(message);
                Button reload = new Button(activity);
                reload.setText("Buka ulang aplikasi");
                Activity owner = activity;
                // Checks again at click time, because the Activity may have finished after the
                // panel was shown.
                reload.setOnClickListener(v -> { if (!owner.isFinishing() && !owner.isDestroyed()) owner.recreate(); });
                panel.addView(reload);
                parent.addView(panel, index, params);
            }
        }
        // Destroyed only after being detached; RecoveryWebView253 ignores later loads on it.
        view.destroy();
        return true;
    }
}
