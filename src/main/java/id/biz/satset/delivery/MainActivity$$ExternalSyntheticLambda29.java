/*
 * Click listener holding two edit fields; each click gives both, first then second as passed to
 * the constructor, plus the clicked view to a MainActivity handler. Only the view references are
 * stored, not their text.
 */
package id.biz.satset.delivery;

import android.view.View;
import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda29 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda29(MainActivity mainActivity, EditText editText, EditText editText2) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
    }

    public final void onClick(View view) {
        this.f$0._lambda$addressBook$52$id_biz_satset_delivery_MainActivity(this.f$1, this.f$2, view);
    }
}
