/*
 * FirebaseRest.Done adapter: call sends its boolean and string, unchanged and in the same order,
 * to a MainActivity handler set at construction.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda31 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda31(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void call(boolean z, String str) {
        this.f$0._lambda$driverMap$46$id_biz_satset_delivery_MainActivity(z, str);
    }
}
