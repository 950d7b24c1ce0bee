/*
 * Runnable that holds a double, an int, a text label and a button, and when run passes them to a
 * MainActivity handler in the order the constructor received them.
 */
package id.biz.satset.delivery;

import android.widget.Button;
import android.widget.TextView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda49 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Button f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ double f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda49(MainActivity mainActivity, double d, int i, TextView textView, Button button) {
        // The double lands in f$4 and the button in f$1; run passes f$4, f$3, f$2, f$1, which puts
        // them back in constructor order.
        this.f$0 = mainActivity;
        this.f$4 = d;
        this.f$3 = i;
        this.f$2 = textView;
        this.f$1 = button;
    }

    public final void run() {
        this.f$0._lambda$calculate$32$id_biz_satset_delivery_MainActivity(this.f$4, this.f$3, this.f$2, this.f$1);
    }
}
