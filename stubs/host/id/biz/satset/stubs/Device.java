// The device's stand-in for the start command: Robolectric hosts the app as a phone would. It opens
// the manifest's launcher activity with the app's own manifest, resources and assets, follows every
// activity and dialog the app opens, prints each screen, and takes typed commands from standard input:
//   tap TEXT | type HINT TEXT (then the keyboard's search/go/send key where the field has one) | page [BRIDGE.]NAME ARG... | back | wait SECONDS | screen | quit
//   notification TEXT | share TEXT | relaunch | home | resume | gps LAT LON | photo
// (end of input quits). WebView runs no script under Robolectric: `page` calls the visible page's
// bridge method NAME as the page's script would, each loaded page finishes (the client's page
// callbacks), and every script the app sends into a page is printed (a callback gets null). It plays
// the phone's other parts too: toasts and notifications are printed, a tap on a notification sends its
// intent, started services run, a scheduled periodic job runs when the clock passes its period, a
// permission request is answered Allow, and a request for a photo is answered by `photo`. With native
// graphics each screen is also saved as target/screens/NN-Activity.png.
package id.biz.satset.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.Page.class)
public class Device {
    /** The WebView as the phone's: a load ends in the client's page callbacks, scripts sent to a page show. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @RealObject WebView web;

        @Implementation protected void loadUrl(String url, Map<String, String> headers) {
            // A `javascript:` URL is only printed and never runs, and no page callbacks follow it,
            // unlike a real WebView, which runs the script in the page already loaded.
            if (url.startsWith("javascript:")) { System.out.println("(page runs) " + url.replace("\n", "\\n")); return; }
            super.loadUrl(url, headers);
            loaded(url);
        }
        @Implementation protected void loadDataWithBaseURL(String base, String data, String type, String encoding, String history) {
            super.loadDataWithBaseURL(base, data, type, encoding, history);
            loaded(base);
        }
        @Implementation protected void reload() { super.reload(); loaded(getLastLoadedUrl()); }
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("(page runs) " + script.replace("\n", "\\n"));
            super.evaluateJavascript(script, callback);
            // a script that yields no value answers null
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
        /**
         * Both client callbacks are posted together on the main looper after every load or reload,
         * with a null favicon and no page actually fetched; a real WebView calls them as the page
         * really starts and ends, and also reports errors and redirects through the client.
         */
        void loaded(String url) {
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                if (client == null) return;
                client.onPageStarted(web, url, null);
                client.onPageFinished(web, url);
            });
        }
    }

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Map<Integer, Long> jobsDue = new HashMap<>();
    final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /** What each notification in the tray shows, by its tag and id. */
    final Map<String, String> tray = new HashMap<>();
    Application app;
    Intent launch;
    double[] here;
    boolean background;
    int toasts, starts;
    /** A request for a photo that `photo` answers: the activity that asked and its intent. */
    Activity photoFor;
    Intent photoAsked;

    /** The phone's own HTTP stack (Android's okhttp, in android-all): it speaks PATCH, as the app expects. */
    public static void androidHttp() {
        try {
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new com.android.okhttp.HttpsHandler()
                    : "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) { }
    }

    @Test public void run() throws Exception {
        androidHttp();
        try { Backend.start(); } catch (java.net.BindException servedAlready) { System.out.println("(the stand-in already runs)"); }
        app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, launchers.get(0).activityInfo.name);
        open(launch);
        settle(0);
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            try {
                switch (w[0]) {
                    case "quit": return;
                    case "screen": break;
                    case "wait": settle((long) (Double.parseDouble(rest) * 1000)); break;
                    case "back": back(); settle(0); break;
                    case "tap": tap(rest); settle(0); break;
                    case "type": type(rest); settle(0); break;
                    case "page": page(rest); settle(0); break;
                    case "notification": notification(rest); settle(0); break;
                    case "share": share(rest); settle(0); break;
                    case "relaunch": relaunch(); settle(0); break;
                    case "home": if (!background) stack.peek().pause().stop(); background = true; settle(0); break;
                    case "resume": comeBack(); settle(0); break;
                    case "gps": gps(rest); settle(0); break;
                    case "photo": photo(); settle(0); break;
                    default: System.out.println("? commands: tap TEXT, type HINT TEXT, page [BRIDGE.]NAME ARG..., back, wait SECONDS, screen, quit,"
                            + " notification TEXT, share TEXT, relaunch, home, resume, gps LAT LON, photo");
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            screen();
        }
    }

    void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the main looper (moving its clock by millis) and lets background work come back. */
    void settle(long millis) throws Exception {
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        fix();
        for (int quiet = 0; quiet < 30; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = follow() | services() | jobs();
            if (moved) fix();
            shown();
            Thread.sleep(100);
            quiet = moved || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
    }

    /** Opens what the app started and drops what it finished; answers permission and photo requests. */
    boolean follow() throws Exception {
        boolean moved = false;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; moved = true) {
            // A permission request never shows a prompt: allow grants every asked permission at
            // once, unlike the real system, whose dialog can be denied.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) { allow(); continue; }
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                String action = String.valueOf(next.getAction());
                if (action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_PICK)
                        || action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    photoFor = stack.peek().get();
                    photoAsked = next;
                    System.out.println("(asks for a photo: " + next + "; `photo` answers)");
                } else System.out.println("(leaves the app: " + next + ")");
                continue;
            }
            comeBack();
            String type = next.getComponent().getClassName();
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.stream().anyMatch(c -> c.get().getClass().getName().equals(type))
                    && !stack.peek().get().getClass().getName().equals(type)) {
                stack.pop().pause().stop().destroy();
                while (!stack.peek().get().getClass().getName().equals(type)) stack.pop().destroy();
                stack.peek().restart().resume();
            }
            ActivityInfo info = app.getPackageManager().getActivityInfo(next.getComponent(), 0);
            if (!stack.isEmpty() && ((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)
                    && stack.peek().get().getClass().getName().equals(type)) {
                stack.peek().newIntent(next);
                continue;
            }
            open(next);
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
            moved = true;
        }
        return moved;
    }

    /** Every permission the app asks for is granted, as the user tapping Allow. */
    void allow() {
        for (ActivityController<? extends Activity> c : stack) {
            ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            if (asked == null || !seen.add(asked)) continue;
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            System.out.println("(asks for " + String.join(", ", asked.requestedPermissions) + ": Allow)");
            // the answer comes back as the system's permission screen gives it
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.requestedPermissions.length]);
            shadowOf(c.get()).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
        }
    }

    /** Creates and starts the services that the app starts, and drops the ones that stop. */
    boolean services() {
        boolean moved = false;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; moved = true) {
            ServiceController<? extends Service> c = services.get(next.getComponent().getClassName());
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) { System.out.println("(no such service: " + next + ")"); continue; }
                services.put(next.getComponent().getClassName(), c);
                System.out.println("(service " + next.getComponent().getShortClassName() + " runs)");
            }
            c.withIntent(next).startCommand(0, ++starts);
        }
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; moved = true) {
            ServiceController<? extends Service> c = services.remove(next.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (!shadowOf(services.get(name).get()).isStoppedBySelf()) continue;
            services.remove(name).destroy();
            moved = true;
        }
        return moved;
    }

    /** Runs each periodic job that the app scheduled once the clock passes its period. */
    boolean jobs() throws Exception {
        boolean moved = false;
        long now = SystemClock.uptimeMillis();
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            // Only periodic jobs run here, and the first run comes one full interval after the job
            // is first seen by this loop; one-off jobs never run, unlike JobScheduler, which runs
            // them once their constraints are met.
            if (!job.isPeriodic()) continue;
            long due = jobsDue.computeIfAbsent(job.getId(), id -> now + job.getIntervalMillis());
            if (now < due) continue;
            jobsDue.put(job.getId(), now + job.getIntervalMillis());
            JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            Constructor<?> made = JobParameters.class.getDeclaredConstructors()[0];
            Object[] none = new Object[made.getParameterCount()];
            // JobParameters is built with null or zero for every constructor argument, so the job
            // reads a job id of 0 and null extras instead of what the system would pass.
            for (int i = 0; i < none.length; i++) if (made.getParameterTypes()[i].isPrimitive()) none[i] = Array.get(Array.newInstance(made.getParameterTypes()[i], 1), 0);
            made.setAccessible(true);
            System.out.println("(job " + job.getService().getShortClassName() + " runs)");
            service.onStartJob((JobParameters) made.newInstance(none));
            moved = true;
        }
        return moved;
    }

    /** Prints each toast as it appears and each notification the app posts. */
    void shown() {
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            Object text = ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text");
            System.out.println("(toast) " + text);
        }
        for (StatusBarNotification posted : tray().getActiveNotifications()) {
            String shows = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!shows.equals(tray.put(posted.getTag() + "/" + posted.getId(), shows))) System.out.println("(notification) " + shows);
        }
    }

    NotificationManager tray() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /** Taps the notification whose title or text holds TEXT: its content intent, as from the tray. */
    void notification(String text) throws Exception {
        for (StatusBarNotification posted : tray().getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (!(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\n" + n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) continue;
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) tray().cancel(posted.getTag(), posted.getId());
            if (n.contentIntent != null) n.contentIntent.send();
            return;
        }
        throw new IllegalArgumentException("no notification holds \"" + text + "\"");
    }

    /** Another app shares TEXT as text/plain to the app's SEND filter. */
    void share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setPackage(app.getPackageName());
        ResolveInfo target = app.getPackageManager().resolveActivity(send, 0);
        app.startActivity(send.setClassName(app, target.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The user closes every screen and opens the app again from the launcher. */
    void relaunch() throws Exception {
        for (boolean top = true; !stack.isEmpty(); top = false) {
            ActivityController<? extends Activity> c = stack.pop();
            if (top && !background) c.pause();
            if (top) c.stop();
            c.destroy();
        }
        background = false;
        open(launch);
    }

    /** The app comes back from the background. */
    void comeBack() {
        if (!background || stack.isEmpty()) return;
        background = false;
        stack.peek().restart().resume();
    }

    /** The phone's location: from now on the GPS and network providers report LAT LON. */
    void gps(String rest) {
        String[] w = rest.split("[\\s,]+");
        here = new double[] {Double.parseDouble(w[0]), Double.parseDouble(w[1])};
        fix();
    }

    /** A fix at the phone's location, as the providers keep giving while the app listens. */
    void fix() {
        if (here == null) return;
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location at = new Location(provider);
            at.setLatitude(here[0]);
            at.setLongitude(here[1]);
            at.setAccuracy(5);
            at.setTime(System.currentTimeMillis());
            at.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // Each fix has a fixed accuracy of 5 metres and goes to both providers at the same
            // moment, again on every settle, while a real phone reports each provider on its own
            // schedule.
            shadowOf(manager).simulateLocation(at);
        }
    }

    /** Answers the pending request for a photo with a small picture (written where a camera is asked to). */
    void photo() throws Exception {
        if (photoAsked == null) throw new IllegalArgumentException("no photo is asked for");
        // The answer is always a 96 by 96 picture of one flat colour saved as JPEG. Without
        // EXTRA_OUTPUT a temporary file's URI comes back as the result's data, where a camera app
        // returns a small thumbnail bitmap instead.
        Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        Uri out = photoAsked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = null;
        if (out == null) {
            File file = File.createTempFile("photo-", ".jpg");
            out = Uri.fromFile(file);
            data = new Intent().setData(out);
        }
        try (OutputStream stream = app.getContentResolver().openOutputStream(out)) { picture.compress(Bitmap.CompressFormat.JPEG, 90, stream); }
        Intent asked = photoAsked;
        photoAsked = null;
        shadowOf(photoFor).receiveResult(asked, Activity.RESULT_OK, data);
    }

    /** The top dialog that the top activity shows, if any. */
    Dialog dialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && owner(d) == stack.peek().get()) top = d;
        return top;
    }

    static Activity owner(Dialog d) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
    }

    void screen() {
        if (stack.isEmpty()) { System.out.println("== (the app is closed)"); return; }
        if (background) { System.out.println("== (the app is in the background)"); return; }
        System.out.println("== " + stack.peek().get().getClass().getSimpleName());
        Dialog d = dialog();
        if (d != null) System.out.println("-- dialog on top");
        print(root());
        System.out.flush();
        snapshot(root());
    }

    int shots;

    /** Saves what native graphics draws of the screen as target/screens/NN-Activity.png. */
    void snapshot(View v) {
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, stack.peek().get().getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); } catch (Exception e) { System.out.println("! " + e); }
    }

    void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            Map<?, ?> bridges = ReflectionHelpers.getField(shadowOf(web), "javascriptInterfaces");
            String page = web.getUrl() != null ? web.getUrl() : shadowOf(web).getLastLoadedUrl();
            System.out.println("[WebView " + page + " bridges: " + bridges.keySet() + "]");
            return;
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println("<" + (e.getHint() == null ? "" : e.getHint() + ": ") + e.getText() + ">");
        } else if ((v instanceof Button || v instanceof TextView && v.isClickable()) && label(v) != null) {
            System.out.println("[" + label(v) + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        } else if (v.isClickable() && v.getContentDescription() != null) {
            System.out.println("[" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    static String label(View v) {
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        return text != null && text.length() > 0 ? text.toString() : v.getContentDescription() == null ? null : v.getContentDescription().toString();
    }

    void views(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    /** The view whose text (hint, for a field) or description is TEXT, or else holds it. */
    View find(String text, boolean field) {
        List<View> all = new ArrayList<>();
        views(root(), all);
        for (boolean exact : new boolean[] {true, false}) {
            for (View v : all) {
                CharSequence shows = field ? (v instanceof EditText ? ((EditText) v).getHint() : null)
                        : v instanceof TextView ? ((TextView) v).getText() : null;
                CharSequence said = field ? null : v.getContentDescription();
                for (CharSequence t : new CharSequence[] {shows, said})
                    if (t != null && (exact ? t.toString().equals(text) : t.toString().contains(text))) return v;
            }
        }
        throw new IllegalArgumentException("nothing shows \"" + text + "\"");
    }

    void tap(String text) {
        View v = find(text, false);
        while (v != null && !v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v != null && !v.isClickable() && v.getParent() instanceof AdapterView) {
            // an entry of a list (a dialog's items): the list's item is chosen
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
            return;
        }
        if (v == null || !v.performClick()) throw new IllegalArgumentException("\"" + text + "\" takes no tap");
    }

    void type(String rest) {
        EditText target = null;
        String value = null;
        for (int cut = rest.lastIndexOf(' '); cut > 0 && target == null; cut = rest.lastIndexOf(' ', cut - 1)) {
            try { target = (EditText) find(rest.substring(0, cut), true); value = rest.substring(cut + 1); } catch (IllegalArgumentException ignored) { }
        }
        if (target == null) throw new IllegalArgumentException("no field with that hint");
        target.requestFocus();
        // The whole text replaces the field's content in one step rather than key by key as a
        // keyboard types, so a TextWatcher sees a single change.
        target.setText(value);
        // then the keyboard's action key, where the field asks to search, go or send
        int action = target.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        // Only search, go and send are pressed, by calling onEditorAction directly; a real
        // keyboard also offers its action key for done and next.
        if (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_SEND) target.onEditorAction(action);
    }

    static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /** ARGs for a method of n parameters: words or double-quoted texts, the last one takes the rest. */
    static List<String> args(String rest, int n) {
        List<String> out = new ArrayList<>();
        String left = rest.trim();
        while (!left.isEmpty() && out.size() < n - 1) {
            Matcher m = WORD.matcher(left);
            m.lookingAt();
            out.add(m.group(1) != null ? m.group(1) : m.group(2));
            left = left.substring(m.end()).trim();
        }
        if (!left.isEmpty()) out.add(left.matches("\"[^\"]*\"") ? left.substring(1, left.length() - 1) : left);
        return out;
    }

    void page(String rest) throws Exception {
        String[] w = rest.split("\\s+", 2);
        String name = w[0].substring(w[0].indexOf('.') + 1), on = w[0].contains(".") ? w[0].substring(0, w[0].indexOf('.')) : null;
        List<View> all = new ArrayList<>();
        views(root(), all);
        for (View v : all) {
            if (!(v instanceof WebView)) continue;
            Map<?, ?> bridges = ReflectionHelpers.getField(shadowOf((WebView) v), "javascriptInterfaces");
            for (Map.Entry<?, ?> bridge : bridges.entrySet()) {
                if (on != null && !on.equals(bridge.getKey())) continue;
                for (Method m : bridge.getValue().getClass().getMethods()) {
                    if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
                    Class<?>[] types = m.getParameterTypes();
                    String[] args = args(w.length > 1 ? w[1] : "", types.length).toArray(new String[0]);
                    if (args.length != types.length) continue;
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) values[i] = value(types[i], args[i]);
                    m.setAccessible(true);
                    Object result = m.invoke(bridge.getValue(), values);
                    if (result != null) System.out.println("(page got " + result + ")");
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no bridge method " + w[0] + " on this page");
    }

    static Object value(Class<?> type, String text) {
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == double.class) return Double.parseDouble(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        return text;
    }

    void back() {
        Dialog d = dialog();
        // Back calls onBackPressed of the dialog or activity directly, without the key events that
        // a real back press dispatches first.
        if (d != null) d.onBackPressed(); else stack.peek().get().onBackPressed();
    }
}
