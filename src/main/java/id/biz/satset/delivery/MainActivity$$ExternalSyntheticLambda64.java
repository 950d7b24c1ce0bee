/*
 * Runnable that captures a MainActivity, three strings, a TextView and a Button at construction;
 * when run it passes all five captured values, in constructor order, to
 * _lambda$calculate$34$id_biz_satset_delivery_MainActivity, so later changes to the caller's
 * variables do not reach it.
 */
package id.biz.satset.delivery;

import android.widget.Button;
import android.widget.TextView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda64 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ Button f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda64(MainActivity mainActivity, String str, String str2, String str3, TextView textView, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = textView;
        this.f$5 = button;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$calculate$34$id_biz_satset_delivery_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
