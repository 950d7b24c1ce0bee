package id.biz.satset.delivery;

/* Polls the session for Mart updates. */
public final class MartRefresh138 implements Runnable {
    MartUI.Session s; public MartRefresh138(MartUI.Session s){this.s=s;}
    /**
     * Runs a single poll; repeating is up to whoever posts it.
     */
    @Override public void run(){ s.poll(); }
}
