/*
 * Dialog click listener that captures a MainActivity and an EditText; each click passes that same
 * EditText, then the dialog and which value, to
 * _lambda$selectAddress$53$id_biz_satset_delivery_MainActivity, so every click on this listener
 * works with one field.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;
import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda56 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda56(MainActivity mainActivity, EditText editText) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$selectAddress$53$id_biz_satset_delivery_MainActivity(this.f$1, dialogInterface, i);
    }
}
