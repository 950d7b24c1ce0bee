/*
 * Dialog click listener that captures a MainActivity and a String array; each click passes the
 * array, the dialog and the which value to
 * _lambda$reportIssue$66$id_biz_satset_delivery_MainActivity; the constructor stores the array
 * reference, not a copy.
 */
package id.biz.satset.delivery;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda67 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String[] f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda67(MainActivity mainActivity, String[] strArr) {
        this.f$0 = mainActivity;
        this.f$1 = strArr;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$reportIssue$66$id_biz_satset_delivery_MainActivity(this.f$1, dialogInterface, i);
    }
}
