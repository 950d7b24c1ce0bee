/*
 * Click listener with no captured data beyond the activity; each click passes only the clicked
 * view to one MainActivity handler.
 */
package id.biz.satset.delivery;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda43 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda43(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void onClick(View view) {
        this.f$0._lambda$orderForm$25$id_biz_satset_delivery_MainActivity(view);
    }
}
