/*
 * FirebaseRest.Done callback that captures a MainActivity$1 instance and two doubles; on call it
 * passes the doubles first, then the received boolean and string, to
 * _lambda$run$0$id_biz_satset_delivery_MainActivity$1.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$1$$ExternalSyntheticLambda0 implements FirebaseRest.Done {
    public final /* synthetic */ MainActivity$1 f$0;
    public final /* synthetic */ double f$1;
    public final /* synthetic */ double f$2;

    public /* synthetic */ MainActivity$1$$ExternalSyntheticLambda0(MainActivity$1 task, double d, double d2) {
        this.f$0 = task;
        this.f$1 = d;
        this.f$2 = d2;
    }

    @Override // id.biz.satset.delivery.FirebaseRest.Done
    public final void call(boolean z, String str) {
        this.f$0._lambda$run$0$id_biz_satset_delivery_MainActivity$1(this.f$1, this.f$2, z, str);
    }
}
