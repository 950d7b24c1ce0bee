/*
 * Click listener that holds a MainActivity and two strings set at construction; every click passes
 * both strings in constructor order, then the clicked view, to a single MainActivity handler.
 */
package id.biz.satset.delivery;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda1(MainActivity mainActivity, String str, String str2) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
    }

    public final void onClick(View view) {
        this.f$0._lambda$merchantMenus$20$id_biz_satset_delivery_MainActivity(this.f$1, this.f$2, view);
    }
}
