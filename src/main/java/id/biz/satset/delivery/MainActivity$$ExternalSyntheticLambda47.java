/*
 * FirebaseRest.Done adapter that passes its boolean and string, unchanged and in order, to a
 * MainActivity handler held since construction.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda47 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda47(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void call(boolean z, String str) {
        this.f$0._lambda$driverMap$47$id_biz_satset_delivery_MainActivity(z, str);
    }
}
