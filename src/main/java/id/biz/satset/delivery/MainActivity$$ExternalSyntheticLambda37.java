/*
 * Runnable that passes one string, stored at construction, to a MainActivity handler when run; the
 * string never changes between runs, because the field is final.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda37 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda37(MainActivity mainActivity, String str) {
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    public final void run() {
        this.f$0._lambda$handleShared$2$id_biz_satset_delivery_MainActivity(this.f$1);
    }
}
