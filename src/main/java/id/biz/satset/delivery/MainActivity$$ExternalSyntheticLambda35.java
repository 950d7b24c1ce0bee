/*
 * Dialog click listener that stores one JSON object and passes it, then the dialog and Android's
 * button or item value, to a MainActivity handler. The same object reference is passed on every
 * click, so the handler sees its contents as they are at click time.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda35 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda35(MainActivity mainActivity, JSONObject jSONObject) {
        this.f$0 = mainActivity;
        this.f$1 = jSONObject;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$showUpdate$8$id_biz_satset_delivery_MainActivity(this.f$1, dialogInterface, i);
    }
}
