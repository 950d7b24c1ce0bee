/*
 * FirebaseRest.Done callback that forwards the boolean and string it receives, unchanged, to
 * MainActivity's _lambda$deliveryProof$64$id_biz_satset_delivery_MainActivity method.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda63 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda63(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // id.biz.satset.delivery.FirebaseRest.Done
    public final void call(boolean z, String str) {
        this.f$0._lambda$deliveryProof$64$id_biz_satset_delivery_MainActivity(z, str);
    }
}
