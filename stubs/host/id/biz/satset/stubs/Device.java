// The device's stand-in for the start command: Robolectric hosts the app as a phone would. It opens
// the manifest's launcher activity with the app's own manifest, resources and assets, follows every
// activity and dialog the app opens, prints each screen, and takes typed commands from standard input:
//   tap TEXT | type HINT TEXT (then the keyboard's search/go/send key where the field has one) | page NAME ARG... | back | wait SECONDS | screen | quit
// (end of input quits). WebView runs no script under Robolectric: `page` calls the visible page's
// bridge method NAME as the page's script would. With native graphics each screen is also saved as
// target/screens/NN-Activity.png.
package id.biz.satset.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    Application app;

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
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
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
                    default: System.out.println("? commands: tap TEXT, type HINT TEXT, page NAME ARG..., back, wait SECONDS, screen, quit");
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
        for (int quiet = 0; quiet < 30; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = follow();
            Thread.sleep(100);
            quiet = moved || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
    }

    /** Opens what the app started and drops what it finished. */
    boolean follow() throws Exception {
        boolean moved = false;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; moved = true) {
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("(leaves the app: " + next + ")");
                continue;
            }
            if (!stack.isEmpty() && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    && stack.peek().get().getClass().getName().equals(next.getComponent().getClassName())) {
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

    Dialog dialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
    }

    void screen() {
        if (stack.isEmpty()) { System.out.println("== (the app is closed)"); return; }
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

    View find(String text, boolean field) {
        List<View> all = new ArrayList<>();
        views(root(), all);
        for (View v : all) {
            CharSequence seen = field ? (v instanceof EditText ? ((EditText) v).getHint() : null)
                    : v instanceof TextView ? ((TextView) v).getText() : null;
            if (seen != null && seen.toString().contains(text) || !field && v.getContentDescription() != null
                    && v.getContentDescription().toString().contains(text)) return v;
        }
        throw new IllegalArgumentException("nothing shows \"" + text + "\"");
    }

    void tap(String text) {
        View v = find(text, false);
        while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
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
        target.setText(value);
        // then the keyboard's action key, where the field asks to search, go or send
        int action = target.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_SEND) target.onEditorAction(action);
    }

    void page(String rest) throws Exception {
        String[] w = rest.split("\\s+", 2);
        List<View> all = new ArrayList<>();
        views(root(), all);
        for (View v : all) {
            if (!(v instanceof WebView)) continue;
            Map<?, ?> bridges = ReflectionHelpers.getField(shadowOf((WebView) v), "javascriptInterfaces");
            for (Object bridge : bridges.values()) {
                for (Method m : bridge.getClass().getMethods()) {
                    if (!m.getName().equals(w[0]) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
                    Class<?>[] types = m.getParameterTypes();
                    String[] args = types.length <= 1 ? (w.length > 1 ? new String[] {w[1]} : new String[0])
                            : w.length > 1 ? w[1].split("\\s+", types.length) : new String[0];
                    if (args.length != types.length) continue;
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) values[i] = value(types[i], args[i]);
                    m.setAccessible(true);
                    Object result = m.invoke(bridge, values);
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
        if (d != null) d.onBackPressed(); else stack.peek().get().onBackPressed();
    }
}
