/*
 * Runnable that hands one string, stored at construction, to a MainActivity handler when run; it
 * does no thread switching of its own, so the handler runs on whatever thread runs it.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda11 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda11(MainActivity mainActivity, String str) {
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    public final void run() {
        this.f$0._lambda$handleShared$4$id_biz_satset_delivery_MainActivity(this.f$1);
    }
}
