/*
 * FirebaseRest.Done callback that captures a MainActivity and a boolean at construction; on call
 * it passes that captured boolean first, then the boolean and string it receives, to
 * _lambda$approval$63$id_biz_satset_delivery_MainActivity.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda53 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda53(MainActivity mainActivity, boolean z) {
        this.f$0 = mainActivity;
        this.f$1 = z;
    }

    @Override // id.biz.satset.delivery.FirebaseRest.Done
    public final void call(boolean z, String str) {
        this.f$0._lambda$approval$63$id_biz_satset_delivery_MainActivity(this.f$1, z, str);
    }
}
