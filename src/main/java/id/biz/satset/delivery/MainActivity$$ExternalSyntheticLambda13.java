/*
 * Adapts the FirebaseRest.Done callback to a MainActivity handler: call forwards its boolean and
 * string unchanged, so the handler sees exactly what the caller reported.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda13 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda13(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    public final void call(boolean z, String str) {
        this.f$0._lambda$reportIssue$65$id_biz_satset_delivery_MainActivity(z, str);
    }
}
