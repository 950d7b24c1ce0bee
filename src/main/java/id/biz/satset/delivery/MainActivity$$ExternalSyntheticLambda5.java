/*
 * Runnable that holds a layout, an edit field, a JSON object, a text label and a button, all fixed
 * at construction. When run, it calls a MainActivity handler with all five in constructor order
 * and does no thread switching itself.
 */
package id.biz.satset.delivery;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Button f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ JSONObject f$5;
    public final /* synthetic */ LinearLayout f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda5(MainActivity mainActivity, LinearLayout linearLayout, EditText editText, JSONObject jSONObject, TextView textView, Button button) {
        // Fields are numbered out of constructor order (layout in f$6, edit field in f$4, JSON in
        // f$5, label in f$2, button in f$1), and run passes them in exactly that sequence, so the
        // handler sees constructor order.
        this.f$0 = mainActivity;
        this.f$6 = linearLayout;
        this.f$4 = editText;
        this.f$5 = jSONObject;
        this.f$2 = textView;
        this.f$1 = button;
    }

    public final void run() {
        this.f$0._lambda$merchantMenus$22$id_biz_satset_delivery_MainActivity(this.f$6, this.f$4, this.f$5, this.f$2, this.f$1);
    }
}
