/*
 * Runnable with no captured data beyond the activity; running it just calls one MainActivity
 * handler with no arguments.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda38 implements Runnable {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda38(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void run() {
        this.f$0._lambda$handleShared$3$id_biz_satset_delivery_MainActivity();
    }
}
