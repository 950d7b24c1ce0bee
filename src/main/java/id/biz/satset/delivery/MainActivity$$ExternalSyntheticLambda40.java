/*
 * Implements MainActivity.Discount by binding eight strings and an edit field to a MainActivity
 * handler. When use is called with an int, the handler receives the eight strings in constructor
 * order, then the edit field, and the int last.
 */
package id.biz.satset.delivery;

import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda40 implements MainActivity.Discount {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ String f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda40(MainActivity mainActivity, String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8, EditText editText) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = str5;
        this.f$6 = str6;
        this.f$7 = str7;
        this.f$8 = str8;
        // The edit field is stored in f$10; there is no f$9 field, and use passes f$10 directly
        // after f$8.
        this.f$10 = editText;
    }

    /**
     * The int comes from whoever calls use and is the only value not fixed at construction.
     */
    public final void use(int i) {
        this.f$0._lambda$voucherThenOrder$36$id_biz_satset_delivery_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$10, i);
    }
}
