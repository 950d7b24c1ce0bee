/*
 * Dialog click listener carrying an int fixed at construction; on click it calls a MainActivity
 * handler with that stored int first, then the dialog and the int Android supplies.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda22 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda22(MainActivity mainActivity, int i) {
        this.f$0 = mainActivity;
        this.f$1 = i;
    }

    /**
     * Here i is the dialog's per-click value, separate from the stored f$1, which never changes.
     */
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$changeApproval$60$id_biz_satset_delivery_MainActivity(this.f$1, dialogInterface, i);
    }
}
