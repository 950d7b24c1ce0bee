/*
 * Runnable that captures an EditText and a String and, when run, hands both to the static
 * MainActivity._lambda$fillMyLocation$28, so it holds no activity reference.
 */
package id.biz.satset.delivery;

import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda58 implements Runnable {
    public final /* synthetic */ EditText f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda58(EditText editText, String str) {
        this.f$0 = editText;
        this.f$1 = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity._lambda$fillMyLocation$28(this.f$0, this.f$1);
    }
}
