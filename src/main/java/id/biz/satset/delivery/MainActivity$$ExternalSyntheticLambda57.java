/*
 * Dialog click listener bound to one MainActivity; each click forwards the dialog and the which
 * value it receives, unchanged, to _lambda$selectAddress$54$id_biz_satset_delivery_MainActivity,
 * and the listener keeps no other state.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda57 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda57(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$selectAddress$54$id_biz_satset_delivery_MainActivity(dialogInterface, i);
    }
}
