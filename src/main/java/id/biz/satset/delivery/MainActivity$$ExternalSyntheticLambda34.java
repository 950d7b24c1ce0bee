/*
 * Dialog click listener that stores one string; each click calls a MainActivity handler with that
 * string first, then the dialog and the int Android passes for the pressed button or item.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda34 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda34(MainActivity mainActivity, String str) {
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$showUpdate$7$id_biz_satset_delivery_MainActivity(this.f$1, dialogInterface, i);
    }
}
