/*
 * Dismiss listener for an Android dialog: when the dialog is dismissed, Android calls onDismiss,
 * and this passes the dismissed dialog straight on to a MainActivity handler without adding
 * anything.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda12 implements DialogInterface.OnDismissListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda12(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void onDismiss(DialogInterface dialogInterface) {
        this.f$0._lambda$openDriverMap$48$id_biz_satset_delivery_MainActivity(dialogInterface);
    }
}
