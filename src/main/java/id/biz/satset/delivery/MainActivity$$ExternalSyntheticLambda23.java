/*
 * Dialog click listener with one stored int; each click calls a MainActivity handler with that int
 * first, then the dialog and Android's button or item value.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda23 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda23(MainActivity mainActivity, int i) {
        this.f$0 = mainActivity;
        this.f$1 = i;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        // The stored f$1 goes first and the click's own i goes last, so the two ints cannot be
        // confused by position.
        this.f$0._lambda$changeApproval$61$id_biz_satset_delivery_MainActivity(this.f$1, dialogInterface, i);
    }
}
