/*
 * Click listener that keeps two edit fields and, on each click, calls a MainActivity handler with
 * both fields in constructor order and then the clicked view. The fields are held as references,
 * not as copies of their text.
 */
package id.biz.satset.delivery;

import android.view.View;
import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda3(MainActivity mainActivity, EditText editText, EditText editText2) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
    }

    public final void onClick(View view) {
        this.f$0._lambda$profile$15$id_biz_satset_delivery_MainActivity(this.f$1, this.f$2, view);
    }
}
