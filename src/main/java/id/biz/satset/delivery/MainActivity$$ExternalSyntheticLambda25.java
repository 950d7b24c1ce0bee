/*
 * Runnable that bundles a layout, an edit field and a JSON object for a MainActivity handler; when
 * run, it passes all three in the order the constructor received them.
 */
package id.biz.satset.delivery;

import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda25 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ LinearLayout f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda25(MainActivity mainActivity, LinearLayout linearLayout, EditText editText, JSONObject jSONObject) {
        // Fields are numbered out of constructor order (layout in f$4, edit field in f$2, JSON in
        // f$3), but run passes f$4, f$2, f$3, which matches the constructor.
        this.f$0 = mainActivity;
        this.f$4 = linearLayout;
        this.f$2 = editText;
        this.f$3 = jSONObject;
    }

    public final void run() {
        this.f$0._lambda$merchants$17$id_biz_satset_delivery_MainActivity(this.f$4, this.f$2, this.f$3);
    }
}
