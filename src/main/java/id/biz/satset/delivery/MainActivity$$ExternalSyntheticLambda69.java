/*
 * View click listener that forwards the clicked view to MainActivity's
 * _lambda$back$13$id_biz_satset_delivery_MainActivity method; it stores only the activity
 * reference.
 */
package id.biz.satset.delivery;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda69 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda69(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$back$13$id_biz_satset_delivery_MainActivity(view);
    }
}
