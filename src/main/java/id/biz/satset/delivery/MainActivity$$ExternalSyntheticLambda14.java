/*
 * Bridges a FirebaseRest.Done completion to a MainActivity handler, forwarding the boolean and the
 * string unchanged and in the same order, with nothing stored but the activity.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda14 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda14(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void call(boolean z, String str) {
        this.f$0._lambda$checkUpdate$6$id_biz_satset_delivery_MainActivity(z, str);
    }
}
