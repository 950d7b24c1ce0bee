/*
 * Click listener holding one edit field; each click passes that field, as a live reference rather
 * than a copy of its text, and then the clicked view to a MainActivity handler.
 */
package id.biz.satset.delivery;

import android.view.View;
import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda42 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda42(MainActivity mainActivity, EditText editText) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
    }

    public final void onClick(View view) {
        this.f$0._lambda$orderForm$24$id_biz_satset_delivery_MainActivity(this.f$1, view);
    }
}
