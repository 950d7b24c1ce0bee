/*
 * Makes a chat photo open full screen when tapped. bind attaches a listener that holds the bitmap.
 * A click builds a black dialog with a close button above a WebView that shows the bitmap as an
 * inline PNG, and the page's zoom handles enlarging. Dismissing the dialog destroys the WebView
 * and clears the fields, so the next tap rebuilds everything.
 */
package id.biz.satset.delivery;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

/** Layar penuh untuk foto chat; WebView memberi perbesaran bawaan. */
public class PhotoZoom108 implements View.OnClickListener, DialogInterface.OnDismissListener {
    Bitmap bitmap;
    Dialog dialog;
    WebView web;
    PhotoZoom108(Bitmap value) { bitmap = value; }
    public static void bind(ImageView view, Bitmap bitmap) {
        // A null bitmap leaves the view without a listener.
        if (bitmap == null) return;
        view.setOnClickListener(new PhotoZoom108(bitmap));
        view.setContentDescription("Buka foto layar penuh dan perbesar");
    }
    @Override public void onClick(View view) {
        // The close button shares this listener, so its click arrives here with dialog already set
        // and only dismisses.
        if (dialog != null) { dialog.dismiss(); return; }
        try {
            Context context = view.getContext();
            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK);
            Button close = new Button(context); close.setText("Tutup foto"); close.setTextColor(Color.WHITE); close.setBackgroundColor(Color.BLACK); close.setAllCaps(false); close.setOnClickListener(this); root.addView(close);
            // JavaScript, file access and content access are disabled. Pinch zoom works through
            // the built-in controls, with the on-screen zoom buttons hidden.
            web = new RecoveryWebView253(context); web.setBackgroundColor(Color.BLACK); WebSettings set = web.getSettings(); set.setSupportZoom(true); set.setBuiltInZoomControls(true); set.setDisplayZoomControls(false); set.setUseWideViewPort(true); set.setLoadWithOverviewMode(true); set.setJavaScriptEnabled(false); set.setAllowFileAccess(false); set.setAllowContentAccess(false);
            // Full width, zero height and weight 1 make the WebView fill all the space below the
            // button.
            root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
            ByteArrayOutputStream out = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The viewport allows zoom from 1x up to 8x, and object-fit contain keeps the whole
            // image visible at 1x.
            String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=8,user-scalable=yes'><style>html,body{margin:0;width:100%;height:100%;background:#000}img{width:100%;height:100%;object-fit:contain;display:block}</style></head><body><img alt='Foto chat' src='data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) + "'></body></html>";
            web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            dialog.setContentView(root); dialog.setOnDismissListener(this); dialog.show(); dialog.getWindow().setLayout(-1,-1);
        } catch (Exception error) { onDismiss(null); }
    }
    /**
     * The fields are cleared before destroy. The catch in onClick also calls this, so after a
     * failed open the next click starts over.
     */
    @Override public void onDismiss(DialogInterface value) { WebView old = web; web = null; dialog = null; if (old != null) old.destroy(); }
}
