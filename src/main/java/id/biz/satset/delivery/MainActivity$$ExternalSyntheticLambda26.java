/*
 * Routes a FirebaseRest.Done completion to a MainActivity handler, giving it the boolean and
 * string exactly as call received them, in the same order.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda26 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda26(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void call(boolean z, String str) {
        this.f$0._lambda$changeApproval$62$id_biz_satset_delivery_MainActivity(z, str);
    }
}
