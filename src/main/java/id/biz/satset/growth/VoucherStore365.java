/*
 * Opens a merchant's store screen. It checks the uid, fetches /merchants/<uid> through
 * Catalog305.read, and on the UI thread sends the JSON to MartUI's food or mart screen. The choice
 * follows merchantType, then type, then "Food". A weak per-activity map blocks a second open while
 * a fetch is pending. The entry is cleared when the callback runs or when read throws.
 */
package id.biz.satset.growth;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import id.biz.satset.delivery.MartUI;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Membuka halaman toko Mart/Food. */
public final class VoucherStore365 {
    static final Map<Activity, Boolean> opening = new WeakHashMap<>();
    public static void open(Activity activity, Dialog dialog, String merchantUid){
        if (activity == null || activity.isFinishing() || merchantUid == null || !merchantUid.matches("[A-Za-z0-9_-]{1,160}")) return;
        // The check and the put share one lock, so two quick taps cannot both start a fetch for
        // the same activity.
        synchronized(opening){ if (opening.containsKey(activity)) return; opening.put(activity, true); }
        try { Catalog305.read(activity, "/merchants/" + merchantUid, new Consumer<String>(){ @Override public void accept(String json){ activity.runOnUiThread(new Runnable(){ @Override public void run(){
            synchronized(opening){ opening.remove(activity); }
            // The flag is cleared before this check, so a later tap works even when this result is
            // ignored because the activity is finishing or the dialog was already closed.
            if (activity.isFinishing() || (dialog != null && !dialog.isShowing())) return;
            // A payload with neither name nor merchantName, an unknown type or bad JSON all end in
            // the same toast.
            try { JSONObject store = new JSONObject(json); if (!store.has("name") && !store.has("merchantName")) throw new Exception();
                String type = store.optString("merchantType", store.optString("type", "Food"));
                if ("food".equalsIgnoreCase(type)) MartUI.openFoodMerchant(activity, merchantUid, store);
                else if ("mart".equalsIgnoreCase(type)) MartUI.openMerchant(activity, merchantUid, store);
                else throw new Exception();
                // The dialog is dismissed only after a store screen has been opened.
                if (dialog != null) dialog.dismiss();
            } catch(Exception error){ Toast.makeText(activity, "Toko belum dapat dibuka. Periksa koneksi lalu coba lagi.", Toast.LENGTH_LONG).show(); }
        }}); }});
        } catch(Exception error){ synchronized(opening){ opening.remove(activity); } activity.runOnUiThread(new Runnable(){ @Override public void run(){ if (!activity.isFinishing()) Toast.makeText(activity, "Toko belum dapat dimuat. Coba lagi.", Toast.LENGTH_LONG).show(); }}); }
    }
}
