/*
 * Dialog click listener that keeps one edit field; each click calls a MainActivity handler with
 * that field first, then the dialog and the int Android supplies for the pressed button or item.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;
import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda41 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda41(MainActivity mainActivity, EditText editText) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$orderChat$57$id_biz_satset_delivery_MainActivity(this.f$1, dialogInterface, i);
    }
}
