/*
 * Runnable that captures an EditText and two doubles, fixed at construction, and when run passes
 * them in the same order to the static MainActivity._lambda$fillMyLocation$29; it holds no
 * activity reference.
 */
package id.biz.satset.delivery;

import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda59 implements Runnable {
    public final /* synthetic */ EditText f$0;
    public final /* synthetic */ double f$1;
    public final /* synthetic */ double f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda59(EditText editText, double d, double d2) {
        this.f$0 = editText;
        this.f$1 = d;
        this.f$2 = d2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity._lambda$fillMyLocation$29(this.f$0, this.f$1, this.f$2);
    }
}
