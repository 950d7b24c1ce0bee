/*
 * Click listener storing a string, an int, a text label and a button; each click passes them to a
 * MainActivity handler in constructor order, then the clicked view.
 */
package id.biz.satset.delivery;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda48 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Button f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda48(MainActivity mainActivity, String str, int i, TextView textView, Button button) {
        // Fields are numbered against constructor order (string in f$3, button in f$1), and
        // onClick passes f$3, f$4, f$2, f$1, which restores that order.
        this.f$0 = mainActivity;
        this.f$3 = str;
        this.f$4 = i;
        this.f$2 = textView;
        this.f$1 = button;
    }

    public final void onClick(View view) {
        this.f$0._lambda$merchantMenus$21$id_biz_satset_delivery_MainActivity(this.f$3, this.f$4, this.f$2, this.f$1, view);
    }
}
