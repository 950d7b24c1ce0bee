/*
 * Adapts FirebaseRest.Done to a MainActivity handler that also needs a layout, an edit field, a
 * text label and a button, all captured at construction. When call fires, the four views come
 * first, in constructor order, and the boolean and string follow exactly as received.
 */
package id.biz.satset.delivery;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda2 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Button f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ LinearLayout f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda2(MainActivity mainActivity, LinearLayout linearLayout, EditText editText, TextView textView, Button button) {
        // The view fields are numbered in reverse of the constructor parameters (layout in f$4,
        // button in f$1); call passes f$4 down to f$1, which restores constructor order.
        this.f$0 = mainActivity;
        this.f$4 = linearLayout;
        this.f$3 = editText;
        this.f$2 = textView;
        this.f$1 = button;
    }

    public final void call(boolean z, String str) {
        this.f$0._lambda$merchantMenus$23$id_biz_satset_delivery_MainActivity(this.f$4, this.f$3, this.f$2, this.f$1, z, str);
    }
}
