/*
 * Click listener that ties three strings, fixed when it is built, to a MainActivity; each click
 * calls one MainActivity handler with those strings, in the order the constructor received them,
 * followed by the clicked view.
 */
package id.biz.satset.delivery;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda0(MainActivity mainActivity, String str, String str2, String str3) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
    }

    public final void onClick(View view) {
        this.f$0._lambda$merchantMenus$19$id_biz_satset_delivery_MainActivity(this.f$1, this.f$2, this.f$3, view);
    }
}
