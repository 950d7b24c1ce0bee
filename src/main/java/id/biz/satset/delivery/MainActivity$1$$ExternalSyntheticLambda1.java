/*
 * FirebaseRest.Done callback that forwards the boolean and string it receives, unchanged, to
 * _lambda$run$1$id_biz_satset_delivery_MainActivity$1 on its captured MainActivity$1 instance.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$1$$ExternalSyntheticLambda1 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity$1 f$0;

    public /* synthetic */ MainActivity$1$$ExternalSyntheticLambda1(MainActivity$1 task) {
        this.f$0 = task;
    }

    @Override // id.biz.satset.delivery.FirebaseRest.Done
    public final void call(boolean z, String str) {
        this.f$0._lambda$run$1$id_biz_satset_delivery_MainActivity$1(z, str);
    }
}
