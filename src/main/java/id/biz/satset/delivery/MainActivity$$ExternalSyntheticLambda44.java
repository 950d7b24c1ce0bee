/*
 * Click listener that captures two edit fields, a string, a text label and a button at
 * construction; each click passes all five to a MainActivity handler, in constructor order,
 * followed by the clicked view.
 */
package id.biz.satset.delivery;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda44 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Button f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ EditText f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda44(MainActivity mainActivity, EditText editText, EditText editText2, String str, TextView textView, Button button) {
        // Field numbers do not follow constructor order (first edit field in f$5, button in f$1),
        // but onClick passes f$5, f$3, f$4, f$2, f$1, which matches the constructor.
        this.f$0 = mainActivity;
        this.f$5 = editText;
        this.f$3 = editText2;
        this.f$4 = str;
        this.f$2 = textView;
        this.f$1 = button;
    }

    public final void onClick(View view) {
        this.f$0._lambda$orderForm$26$id_biz_satset_delivery_MainActivity(this.f$5, this.f$3, this.f$4, this.f$2, this.f$1, view);
    }
}
