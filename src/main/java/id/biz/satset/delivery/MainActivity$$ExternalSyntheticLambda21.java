/*
 * Dialog click listener that forwards the dialog and the int Android supplies for the pressed
 * button or chosen item, unchanged, to a MainActivity handler held since construction.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda21 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda21(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$emergency$74$id_biz_satset_delivery_MainActivity(dialogInterface, i);
    }
}
