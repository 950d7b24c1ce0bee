package id.biz.satset.delivery;

import org.json.JSONObject;

/* Resumes a pending order, or tells the page that a retry is possible. */
public final class MartRecover138 implements Runnable {
    MartUI.Session s; public MartRecover138(MartUI.Session s){this.s=s;}
    /**
     * The retry event fires only when no pending order was resumed.
     */
    @Override public void run(){if(!ReliableOrderSubmit.resumeIfPending(s.activity))s.emit("retryReady138",new JSONObject());}
}
