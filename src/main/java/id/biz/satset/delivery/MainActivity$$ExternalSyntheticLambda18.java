/*
 * Runnable that stores two doubles and an edit field at construction and, when run, passes them to
 * a MainActivity handler in constructor order: the first double, the second double, then the
 * field.
 */
package id.biz.satset.delivery;

import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda18 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ double f$1;
    public final /* synthetic */ double f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda18(MainActivity mainActivity, double d, double d2, EditText editText) {
        this.f$0 = mainActivity;
        this.f$1 = d;
        this.f$2 = d2;
        // Only the view reference is kept, not a copy of its text, so the handler gets the live
        // field as it is at run time.
        this.f$3 = editText;
    }

    public final void run() {
        this.f$0._lambda$fillMyLocation$30$id_biz_satset_delivery_MainActivity(this.f$1, this.f$2, this.f$3);
    }
}
