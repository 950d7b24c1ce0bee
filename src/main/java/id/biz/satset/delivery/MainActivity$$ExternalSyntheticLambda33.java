/*
 * Adapts FirebaseRest.Done to a MainActivity handler by forwarding the boolean and string
 * untouched, so the handler decides what to do with the result.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda33 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda33(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void call(boolean z, String str) {
        this.f$0._lambda$onCreate$1$id_biz_satset_delivery_MainActivity(z, str);
    }
}
