/*
 * Runnable that passes its stored action string to the host's onAction when run.
 */
package id.biz.satset.delivery;

public final class InboxTask408 implements Runnable {
    private InboxView4 host;
    private String action;

    public InboxTask408(InboxView4 host, String action) {
        this.host = host;
        this.action = action;
    }

    @Override public void run() { host.onAction(action); }
}
