package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's start and the home page, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {
    Application app;
    String owner;

    @Before public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIn.start();
        owner = StandIn.signIn(app, true);
    }

    MainActivity start(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StandIn.idleUntil(() -> main.started253 || ShadowAlertDialog.getLatestAlertDialog() != null);
        return main;
    }

    /** The home session on screen, once its page has loaded and said it is ready. */
    static HomeReference.Session home(MainActivity main) {
        HomeReference.Session s = HomeReference.SESSIONS.get(main);
        assertTrue(s != null && s.alive());
        assertEquals("file:///android_asset/home/index.html", shadowOf(s.web).getLastLoadedUrl());
        s.web.getWebViewClient().onPageFinished(s.web, shadowOf(s.web).getLastLoadedUrl());
        bridge(s).ready();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    /** What the page calls as window.HomeNative. */
    static MuslimahHomeBase660 bridge(HomeReference.Session s) { return (MuslimahHomeBase660) shadowOf(s.web).getJavascriptInterface("HomeNative"); }

    static String js(WebView web) { return shadowOf(web).getLastEvaluatedJavascript(); }

    @Test public void startReachesHomeWithTheCustomersName() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        HomeReference.Session s = home(main);
        assertTrue(js(s.web), js(s.web).contains("\"name\":\"Pelanggan SatSet\""));
    }

    @Test public void aMinimumVersionAboveTheBuildForcesTheUpdateInsteadOfHome() throws Exception {
        StandIn.write("appConfig/customer/minVersionCode", 530);
        MainActivity main = start(new Intent(app, MainActivity.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Pembaruan diperlukan", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(main.started253);
    }
}
