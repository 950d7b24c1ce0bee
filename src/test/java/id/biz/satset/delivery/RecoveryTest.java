/*
 * Checks startup recovery under Robolectric. Two tests simulate a second process start by
 * unregistering the application from its own lifecycle callbacks and calling onCreate again, then
 * build CustomerSplash231 and read the report dialog it shows: one after a crash file left by the
 * last run, one after a start that never passed the splash. A third makes MainActivity's WebView
 * client handle a gone renderer, then checks that a reload panel takes the WebView's slot in its
 * parent and that its button recreates the activity. find() walks the view tree for these checks.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The startup report after a crash, and the reload panel after a page's renderer is gone. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    @Test public void aCrashFileFromTheLastRunIsReportedAtTheNextStart() throws Exception {
        DiagnosticsApp253 app = (DiagnosticsApp253) RuntimeEnvironment.getApplication();
        // The crash file sits in the application's files directory under the name crash253.txt,
        // where the next start looks for it.
        File crash = new File(app.getFilesDir(), "crash253.txt");
        try (FileOutputStream out = new FileOutputStream(crash)) {
            // Three lines: a version line, the phase reached and the exception; the report must
            // show the exception line.
            out.write("SatSet 5.29 / Android 35\nphase=id.biz.satset.delivery.MainActivity.created\njava.lang.IllegalStateException\n".getBytes(StandardCharsets.UTF_8));
        }
        // The next start of the process: the application is created again.
        app.unregisterActivityLifecycleCallbacks(app);
        // The application passes itself as the callbacks object, so it is unregistered first;
        // calling onCreate again then registers it once, not twice, and each activity event is
        // seen once.
        app.onCreate();
        ActivityController<CustomerSplash231> splash = Robolectric.buildActivity(CustomerSplash231.class).setup();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(report.isShowing());
        assertEquals("Laporan startup SatSet", shadowOf(report).getTitle().toString());
        // The report's view is a group whose first child is the TextView holding the report text.
        TextView text = (TextView) ((ViewGroup) shadowOf(report).getView()).getChildAt(0);
        assertTrue(text.getText().toString().contains("java.lang.IllegalStateException"));
        // Three seconds of main-looper time pass with the report open, yet no activity is started:
        // the splash holds its hand-off until the report is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("the splash waits under the report", shadowOf(app).getNextStartedActivity());

        // The negative button closes the report; after that the crash file is deleted and the
        // splash starts its next activity.
        report.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(crash.exists());
        assertNotNull("then it hands on", shadowOf(app).getNextStartedActivity());
    }

    @Test public void aStartThatNeverLeftTheSplashIsReportedAtTheNextStart() {
        DiagnosticsApp253 app = (DiagnosticsApp253) RuntimeEnvironment.getApplication();
        // This splash is set up but nothing follows it, so the run is left unfinished; after the
        // simulated restart the report says so and names the phase Splash.begin.
        Robolectric.buildActivity(CustomerSplash231.class).setup();
        app.unregisterActivityLifecycleCallbacks(app);
        app.onCreate();
        Robolectric.buildActivity(CustomerSplash231.class).setup();
        TextView text = (TextView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertTrue(text.getText().toString().contains("Startup sebelumnya belum tercatat selesai"));
        assertTrue(text.getText().toString().contains("Splash.begin"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling after the close lets the work queued by the dialog run inside this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aGoneRendererLeavesTheReloadPanelInThePagesPlace() throws Exception {
        StandIn.start();
        StandIn.signIn(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = main.get();
        // The first WebView in the window is the page; its parent and index are kept so that the
        // panel can be found at the same slot.
        WebView page = find(before.getWindow().getDecorView(), WebView.class, null);
        ViewGroup parent = (ViewGroup) page.getParent();
        int index = parent.indexOfChild(page);
        // Returning true tells WebView the app handled the renderer's loss, so the app process is
        // not killed; didCrash true reports a crash rather than a kill by the system.
        assertTrue(shadowOf(page).getWebViewClient().onRenderProcessGone(page, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        // The dead WebView is detached from its parent and the panel takes the index it had.
        assertNull(page.getParent());
        View panel = parent.getChildAt(index);
        Button reload = find(panel, Button.class, "Buka ulang aplikasi");
        // The reload button recreates the activity; after idling, the controller holds a new
        // instance.
        reload.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, main.get());
    }

    /**
     * Depth-first search from v, in child order, for the first view of the given type; when text
     * is not null the type must be a TextView or subclass, and its text must equal text exactly.
     * Returns null when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
