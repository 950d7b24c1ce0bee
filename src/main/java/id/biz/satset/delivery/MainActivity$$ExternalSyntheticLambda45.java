/*
 * Click listener that captures the many inputs of one form and, on each click, passes them,
 * followed by the clicked view, to a single MainActivity handler. It holds eleven values besides
 * the activity: eight edit fields, two strings and a spinner.
 */
package id.biz.satset.delivery;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda45 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ Spinner f$11;

    /**
     * The parameter order is edit field, string, five edit fields, string, two edit fields,
     * spinner; fields f$1 to f$11 follow that order exactly.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda45(MainActivity mainActivity, EditText editText, String str, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, String str2, EditText editText7, EditText editText8, Spinner spinner) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = str;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = editText6;
        this.f$8 = str2;
        this.f$9 = editText7;
        this.f$10 = editText8;
        this.f$11 = spinner;
    }

    /**
     * Arguments go out in the same f$1 to f$11 order, so adding or moving a parameter means
     * changing the constructor, the fields and this call together.
     */
    public final void onClick(View view) {
        this.f$0._lambda$orderForm$27$id_biz_satset_delivery_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, view);
    }
}
