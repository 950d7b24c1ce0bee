/*
 * Runnable that holds a MainActivity and a TextView and, when run, passes that same TextView to
 * the activity's _lambda$calculate$33$id_biz_satset_delivery_MainActivity method; it keeps no
 * other state.
 */
package id.biz.satset.delivery;

import android.widget.TextView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda50 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ TextView f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda50(MainActivity mainActivity, TextView textView) {
        this.f$0 = mainActivity;
        this.f$1 = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$calculate$33$id_biz_satset_delivery_MainActivity(this.f$1);
    }
}
