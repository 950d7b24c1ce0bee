/*
 * Runs one CustomerBackground84.Poll per scheduled job and finishes the job either when the poll
 * calls back or when a 120-second limit fires. The limit cancels the poll and asks for a
 * reschedule, while normal completion does not. current is cleared when the job is finished or
 * stopped, and the completion callback finishes its job only if it is still current.
 */
package id.biz.satset.delivery;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

public class CustomerNotificationJob84 extends JobService {
    final Handler handler = new Handler(Looper.getMainLooper());
    CustomerBackground84.Poll poll;
    JobParameters current;
    final Runnable limit = new Runnable() { public void run() {
        if (poll != null) poll.cancel();
        if (current != null) {
            JobParameters finished = current;
            current = null;
            jobFinished(finished, true);
        }
    } };

    @Override public boolean onStartJob(final JobParameters params) {
        current = params;
        poll = new CustomerBackground84.Poll(this, true);
        handler.postDelayed(limit, 120_000);
        poll.run(new Runnable() { public void run() {
            handler.removeCallbacks(limit);
            if (current == params) {
                current = null;
                jobFinished(params, false);
            }
        } });
        return true;
    }

    /**
     * Returning true asks the scheduler to retry the stopped job.
     */
    @Override public boolean onStopJob(JobParameters params) {
        handler.removeCallbacks(limit);
        if (poll != null) poll.cancel();
        current = null;
        return true;
    }
}
