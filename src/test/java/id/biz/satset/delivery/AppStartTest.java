/*
 * Checks under Robolectric that the app starts as its manifest declares. The application object
 * must be DiagnosticsApp253, and the first launcher activity of the app's own package must be
 * CustomerSplash231. The splash must build through a full setup, use the expected theme and icon
 * identifiers, and not finish itself.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherIsTheSplashOfTheAppsOwnManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DiagnosticsApp253);
        // The query is limited to the app's own package, so entries from other packages cannot
        // occupy index 0. An empty result fails the next line with an index error.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals(CustomerSplash231.class.getName(), launchers.get(0).activityInfo.name);
        assertEquals(0x7f010000, app.getResources().getIdentifier("ic_app", "drawable", app.getPackageName()));
        // setup() drives the splash through create, start, resume and visible, so isFinishing
        // false below means it stayed open through its whole start.
        CustomerSplash231 splash = Robolectric.buildActivity(CustomerSplash231.class).setup().get();
        assertEquals(0x7f020000, (int) org.robolectric.Shadows.shadowOf(splash).callGetThemeResId());
        assertFalse(splash.isFinishing());
    }
}
