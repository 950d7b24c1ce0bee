/*
 * Dialog button listener: Android calls onClick with the dialog and an int identifying the pressed
 * button or chosen item, and both go unchanged to one MainActivity handler.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda20 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda20(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$emergency$73$id_biz_satset_delivery_MainActivity(dialogInterface, i);
    }
}
