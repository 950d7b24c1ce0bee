/*
 * View click listener that captures a MainActivity and three strings; on click it forwards the
 * strings in constructor order, followed by the clicked view, to
 * _lambda$merchants$16$id_biz_satset_delivery_MainActivity, so each instance stays bound to one
 * set of values.
 */
package id.biz.satset.delivery;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda60 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda60(MainActivity mainActivity, String str, String str2, String str3) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$merchants$16$id_biz_satset_delivery_MainActivity(this.f$1, this.f$2, this.f$3, view);
    }
}
