/*
 * Completes voucher selection at once: show reports an empty code with zero discount to result, or
 * runs fallback when result is null.
 */
package id.biz.satset.delivery;

import android.os.Handler;
import android.os.Looper;

public final class VoucherUI {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public interface Result {
        void use(String code, int discount);
    }

    public static void show(MainActivity a, String payload, int fareHint, Result result, Runnable fallback) {
        // Continues checkout with no voucher applied.
        if (result != null) result.use("", 0);
        else if (fallback != null) fallback.run();
    }
}
