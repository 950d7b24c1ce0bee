/*
 * Connects a FirebaseRest.Done result to a MainActivity handler; the boolean and string arrive at
 * the handler exactly as call received them, in the same order.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda17 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda17(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void call(boolean z, String str) {
        this.f$0._lambda$profile$14$id_biz_satset_delivery_MainActivity(z, str);
    }
}
