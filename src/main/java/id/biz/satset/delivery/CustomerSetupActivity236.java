/*
 * Runs a three-step customer onboarding screen: profile details, then a primary address, then a
 * completion page, with the current step held in step and drawn by render. Every input is mirrored
 * into the data JSON object, and persist writes it with the step number to a per-account
 * SharedPreferences draft so the flow resumes where it stopped. Repository supplies the starting
 * values, and save runs it on the io pool; on success the step advances and render rebuilds the
 * whole view tree. Layout uses a 360x640 grid that the nested Design view scales to the screen.
 * Slow work such as images, geocoding, map tiles and GPS reports back through handler and is
 * applied only while the activity is alive and the target view is still current.
 */
package id.biz.satset.delivery;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Holds all state for one onboarding session. Each background result is checked against alive()
 * and, where a view is involved, against the view now installed, because render throws away the
 * previous views on every step change or choice click.
 */
public final class CustomerSetupActivity236 extends Activity {
    /**
     * Request codes: PHOTO matches the gallery result in onActivityResult, and GPS matches the
     * permission result in onRequestPermissionsResult.
     */
    static final int PHOTO = 2361, GPS = 2362;
    static final int NAVY = -16573893, GRAY = -9208693, GOLD = -1199045;
    /**
     * Both this array and userKeys() are plain key lists that nothing in this class reads.
     */
    static final String[] EXTRA_KEYS = {"birthDate", "gender", "homeLocationAddress", "homeLocationSource", "primaryAddressLabel", "primaryAddressLat", "primaryAddressLon"};

    /**
     * Storage seam for the flow. identity names the signed-in account, load supplies the initial
     * field values, and save stores them. The setup flag is false after the profile step and true
     * after the address step.
     */
    interface Repository {
        String identity(Context c) throws Exception;
        JSONObject load(Context c) throws Exception;
        void save(Context c, String identity, JSONObject data, boolean setup) throws Exception;
    }

    /**
     * The only implementation here, FirebaseRepository, reads and writes through
     * CustomerGoogleSession88.
     */
    private Repository repository = new FirebaseRepository();
    /**
     * io is shared by asset loading, photo decoding, avatar download, address search and reverse
     * geocoding. mapIO is single-threaded, so tile fetches for successive map reloads run one
     * after another rather than in parallel.
     */
    final ExecutorService io = Executors.newFixedThreadPool(3), mapIO = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler();
    /**
     * Draft store named after identity, so two accounts on one device keep separate drafts. It
     * stays null if onCreate fails, which is why persist checks it.
     */
    SharedPreferences draft;
    JSONObject data = new JSONObject();
    String identity = "";
    /**
     * busy blocks new saves and input while a save or photo job runs. changingQuery stops the
     * query watcher from wiping a point that selectPoint is writing. closed is set in onDestroy
     * and read by alive().
     */
    boolean busy, changingQuery, closed;
    /**
     * Onboarding page: 1 is the profile, 2 the address, 3 the completion page. onCreate clamps the
     * restored value into this range.
     */
    int step = 1;
    FrameLayout root;
    ScrollView scroll;
    Design design;
    EditText name, phone, query;
    TextView dob, addressText, status;
    Avatar avatar;
    MapPreview map;
    Button next;
    LocationManager locations;
    LocationListener locationListener;

    /**
     * Passes the caller's extras on, including any continueIntent that enterHome reads at the end,
     * then finishes the caller so back does not return to it.
     */
    public static void launch(CustomerGoogleActivity88 a) {
        Intent i = new Intent(a, CustomerSetupActivity236.class).putExtras(a.getIntent());
        a.startActivity(i); a.finish();
    }

    public static String[] userKeys() { return new String[]{"uid", "name", "phone", "email", "photo", "photoUrl", "profilePhoto", "profilePhotoUrl", "addressHome", "addressWork", "history", "activeOrder", "pending_order_payload_v583", "retry_order_id_v586", "birthDate", "gender", "homeLocationAddress", "homeLocationSource", "primaryAddressLabel", "primaryAddressLat", "primaryAddressLon"}; }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        w.setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? 0xFFFFFFFF : -16311499);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        if (Build.VERSION.SDK_INT >= 29) { w.setStatusBarContrastEnforced(false); w.setNavigationBarContrastEnforced(false); }
        // Order matters here. identity must exist before the draft file can be named, then the
        // repository values are loaded, and the saved draft is laid over them key by key so edits
        // not yet saved win over stored values.
        try {
            identity = repository.identity(this);
            // An empty identity is treated as a failed sign-in and sends the user to the sign-in
            // activity through the catch below.
            if (identity.length() == 0) throw new Exception();
            draft = getSharedPreferences("customer_setup236_" + identity, MODE_PRIVATE);
            data = repository.load(this);
            JSONObject saved = new JSONObject(draft.getString("draft", "{}"));
            Iterator<String> it = saved.keys(); while (it.hasNext()) { String k = it.next(); data.put(k, saved.get(k)); }
            // A stored step outside 1..3 is clamped, so a value of 0 resumes at 1 and 7 resumes at
            // 3.
            step = Math.max(1, Math.min(3, draft.getInt("step", 1)));
            // Step 3 is trusted only once a successful address save has set acknowledged.
            // Otherwise the user is sent back to the address page.
            if (step == 3 && !draft.getBoolean("acknowledged", false)) step = 2;
        } catch (Exception e) { startActivity(new Intent(this, CustomerGoogleActivity88.class)); finish(); return; }
        render();
    }

    /**
     * Guard for posted callbacks. It is false after onDestroy and also while the activity is
     * finishing, so late results do not touch dead views.
     */
    boolean alive() { return !closed && !isFinishing() && !isDestroyed(); }
    /**
     * Returns "" for a missing key. A key set to JSONObject.NULL, as lat and lon are after typing,
     * is not meant to be read through this; hasPoint reads those values.
     */
    String value(String k) { return data.optString(k, ""); }
    /**
     * JSONObject.put only throws on a null key or a non-finite double. Such a value is dropped
     * without notice.
     */
    void put(String k, Object v) { try { data.put(k, v); } catch (Exception ignored) {} }
    /**
     * Reads the text fields only on step 1, because those EditTexts exist only there. On other
     * steps this does nothing.
     */
    void collect() { if (step == 1 && name != null) { put("name", name.getText().toString().trim()); put("phone", phone.getText().toString().trim()); } }
    /**
     * Collects first, so typed but uncommitted name and phone text reach the draft. The step is
     * stored next to the data so onCreate can resume on the right page.
     */
    void persist() { if (draft != null) { collect(); draft.edit().putString("draft", data.toString()).putInt("step", step).apply(); } }
    /**
     * An empty message hides the status line instead of leaving a blank gap.
     */
    void feedback(String s) { if (status != null) { status.setText(s); status.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE); } }

    void render() {
        // Raising the old preview's ticket makes any tile load still running for it drop its
        // result, because reload compares its captured id with the ticket.
        if (map != null) map.ticket++;
        // Drops references to the previous page's widgets so callbacks checking avatar, map or
        // query against their own captured view see a mismatch. The controls list is rebuilt by
        // the helpers below.
        controls.clear(); name = null; phone = null; query = null; avatar = null; map = null; dob = null; addressText = null;
        root = new FrameLayout(this); root.setBackgroundColor(NAVY);
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
        design = new Design(this); scroll.addView(design, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root); design.setFocusableInTouchMode(true);
        // Shrink the scroll area to the visible window so the focused field stays above the keyboard.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The visible height is the window's visible bottom minus the root's top on
                // screen, capped at the root height. When the soft keyboard opens, r.bottom moves
                // up and the scroll area shrinks to match.
                if (!alive()) return; Rect r = new Rect(); root.getWindowVisibleDisplayFrame(r); int top[] = new int[2]; root.getLocationOnScreen(top);
                int visible = Math.min(root.getHeight(), r.bottom - top[1]);
                // The layout is changed only when the height differs, so the listener does not
                // loop on its own layout pass.
                if (visible > 0 && scroll.getLayoutParams().height != visible) {
                    ViewGroup.LayoutParams lp = scroll.getLayoutParams(); lp.height = visible; scroll.setLayoutParams(lp);
                    // The 180 ms delay lets the resized scroll view lay out first. The extra 12 dp
                    // below the field keeps a small margin above the keyboard.
                    scroll.postDelayed(new Runnable() { public void run() {
                        View f = getCurrentFocus(); if (f instanceof EditText) {
                            Rect visibleField = new Rect(); f.getDrawingRect(visibleField);
                            visibleField.bottom += Math.round(12 * getResources().getDisplayMetrics().density);
                            f.requestRectangleOnScreen(visibleField, true);
                        }
                    }}, 180);
                }
            }
        });

        ImageView art = new ImageView(this); art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); design.art = art; design.addView(art);
        // The background asset is chosen by step, for example step 2 loads setup236/address.webp.
        final String page = step == 1 ? "profile" : step == 2 ? "address" : "success";
        final Design current = design;
        io.execute(new Runnable() { public void run() {
            Bitmap b = null; try (InputStream in = getAssets().open("setup236/" + page + ".webp")) { b = BitmapFactory.decodeStream(in); } catch (Exception | OutOfMemoryError ignored) {}
            // The design == current check discards a bitmap that arrives after render has already
            // built a newer page. A failed decode, including OutOfMemoryError, shows a reload hint
            // instead of the image.
            final Bitmap image = b; handler.post(new Runnable() { public void run() { if (alive() && design == current) { if (image != null) current.art.setImageBitmap(image); else feedback("Ilustrasi belum dapat dimuat. Buka ulang halaman."); } } });
        }});

        // Steps 1 and 2 share the back button, logo and panel frame and differ only in header text
        // and form. Step 3 builds its own layout in success().
        if (step < 3) {
            iconButton("back", 7, 33, 26, 26, "Kembali", new View.OnClickListener() { public void onClick(View v) { onBackPressed(); } });
            logo(39, 30, 74);
            if (step == 1) {
                label("Lengkapi", 15, 98, 153, 29, 25, -1, Typeface.BOLD_ITALIC, Gravity.LEFT); goldText("Profil Anda", 15, 125, 158, 31, 27);
                label("Isi beberapa informasi sederhana\nuntuk mulai menggunakan\nlayanan Kilatku", 16, 160, 155, 39, 10.3f, -1709583, Typeface.NORMAL, Gravity.LEFT);
                panel(11, 212, 338, 417, 16); steps(1, 225); profile();
            } else {
                label("Atur Alamat", 15, 98, 170, 29, 24, -1, Typeface.BOLD_ITALIC, Gravity.LEFT); goldText("Utama Anda", 15, 124, 169, 31, 26);
                label("Tentukan alamat utama untuk\nmempermudah pemesanan\nlayanan Kilatku", 16, 157, 157, 40, 10.3f, -1709583, Typeface.NORMAL, Gravity.LEFT);
                // Three decorative pills in the header. They have no click handlers, unlike the
                // label choices in address().
                headerPill("Rumah", "home", 246, 40, 56); headerPill("Kantor", "work", 300, 98, 53); headerPill("Lainnya", "pin", 283, 162, 58);
                panel(11, 205, 338, 423, 16); steps(2, 216); address();
            }
        } else success();
        design.requestFocus();
    }

    void logo(float x, float y, float w) {
        // Splits the logo into a mark and a wordmark stacked inside width w. With w = 74 the mark
        // is 39.22 wide and 33.3 high at x + 20.72, and the wordmark sits 33.3 below it, 74 by
        // 21.46.
        float h = w * 0.45f; vector("splash_brand231", x + w * 0.28f, y, w * 0.53f, h, null); vector("splash_wordmark231", x, y + h, w, w * 0.290f, "KILATKU");
    }
    void headerPill(String text, String icon, float x, float y, float w) {
        // All sizes and positions here are in 360x640 grid units, which Design scales. The final 0
        // means the view has no text size to manage.
        View pill = new View(this); pill.setBackground(shape(-586999498, 9, -9357)); design.add(pill, x, y, w, 21, 0);
        design.add(new Symbol(this, icon, -8322), x + 4, y + 4, 12, 12, 0); label(text, x + 18, y + 4, w - 20, 13, 8, -1, Typeface.NORMAL, Gravity.CENTER);
    }
    void steps(int active, float y) {
        // The three labels are spaced 102 units apart to sit under the Stepper circles, whose
        // centres are also 102 apart. The active step's label is bold and in the darker colour.
        design.add(new Stepper(this, active), 65, y, 230, 24, 0); String[] names = {"Lengkapi Profil", "Atur Alamat", "Selesai"};
        for (int i = 0; i < 3; i++) label(names[i], 39 + i * 102, y + 26, 79, 15, 8.2f, i + 1 == active ? NAVY : GRAY, i + 1 == active ? Typeface.BOLD : Typeface.NORMAL, Gravity.CENTER);
    }

    void profile() {
        // The avatar and the camera badge both open the picker. The avatar goes into controls so
        // setBusy can disable it while a photo is processed.
        avatar = new Avatar(this); design.add(avatar, 29, 271, 63, 63, 0); avatar.setContentDescription("Pilih foto profil");
        avatar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickPhoto(); } }); controls.add(avatar);
        View camera = iconButton("camera", 70, 309, 21, 21, "Ubah foto profil", new View.OnClickListener() { public void onClick(View v) { pickPhoto(); } });
        camera.setBackground(shape(NAVY, 99, 0xFFFFFFFF)); ((ImageView) camera).setImageDrawable(iconDrawable("camera", -1));
        label("Foto Profil", 105, 288, 204, 15, 10.5f, NAVY, Typeface.BOLD, Gravity.LEFT); label("Gunakan foto yang jelas agar mudah dikenali", 105, 304, 218, 13, 8.2f, GRAY, Typeface.NORMAL, Gravity.LEFT);
        // Starts loading any saved photo for the new avatar. The result is dropped if render
        // replaces the avatar first.
        loadAvatar();
        // Name input is capped at 100 characters here, but validProfile is what enforces the
        // 2-character minimum before saving.
        label("Nama Lengkap", 29, 339, 200, 13, 9.5f, NAVY, Typeface.BOLD, Gravity.LEFT); name = field("Nama lengkap", value("name"), "person", 28, 351, 304, 29, 11); name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        // The phone filter allows 20 characters of raw input, such as spaces or a plus sign.
        // saveProfile later strips everything except digits.
        label("Nomor Telepon", 29, 389, 200, 13, 9.5f, NAVY, Typeface.BOLD, Gravity.LEFT); phone = field("Nomor telepon", value("phone"), "phone", 28, 402, 304, 29, 11); phone.setInputType(InputType.TYPE_CLASS_PHONE); phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        design.add(new Symbol(this, "info", GRAY), 29, 437, 9, 9, 0); label("Nomor ini akan digunakan untuk keperluan layanan dan notifikasi", 43, 435, 287, 15, 8, GRAY, Typeface.NORMAL, Gravity.LEFT);
        // The date row is a plain clickable box, not an EditText, so the only way to set a birth
        // date is the picker dialog.
        label("Tanggal Lahir", 29, 457, 200, 13, 9.5f, NAVY, Typeface.BOLD, Gravity.LEFT); View dateField = box(28, 469, 304, 29); dateField.setContentDescription("Pilih tanggal lahir"); dateField.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { datePicker(); } }); controls.add(dateField);
        // The date text and its content description both go through displayDate. Until a valid
        // date is stored they show the picker prompt.
        design.add(new Symbol(this, "calendar", NAVY), 38, 477, 13, 13, 0); dob = label(displayDate(value("birthDate")), 61, 477, 246, 14, 10.5f, NAVY, Typeface.NORMAL, Gravity.LEFT); dob.setContentDescription("Tanggal lahir " + displayDate(value("birthDate"))); dob.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { datePicker(); } }); controls.add(dob); design.add(new Symbol(this, "down", GRAY), 315, 479, 9, 9, 0);
        // Gender is stored as "male" or "female", the only two values validProfile accepts.
        label("Jenis Kelamin", 29, 507, 200, 13, 9.5f, NAVY, Typeface.BOLD, Gravity.LEFT); choice("Laki-laki", "male", "gender", "male", 28, 519, 148, 33); choice("Perempuan", "female", "gender", "female", 184, 519, 148, 33);
        // status is recreated on each page. The polite live region lets accessibility services
        // announce feedback messages without stealing focus.
        status = label("", 26, 553, 308, 15, 8.3f, -5036514, Typeface.NORMAL, Gravity.CENTER); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        next = primary("Selanjutnya", 22, 570, 316, 40, new View.OnClickListener() { public void onClick(View v) { saveProfile(); } });
    }

    /**
     * Builds an outlined box with a leading icon and a borderless EditText inset 32 units from the
     * left and 12 from the right. Registering the field in controls lets setBusy lock it during
     * saves.
     */
    EditText field(String hint, String text, String icon, float x, float y, float w, float h, float size) {
        box(x, y, w, h); design.add(new Symbol(this, icon, NAVY), x + 11, y + 8, 13, 13, 0); EditText f = new EditText(this); f.setText(text); f.setHint(hint); f.setHintTextColor(GRAY); f.setTextColor(NAVY); f.setSingleLine(true); f.setIncludeFontPadding(false); f.setPadding(0, 0, 0, 0); f.setBackgroundColor(0); f.setSelectAllOnFocus(false); f.setContentDescription(hint); design.add(f, x + 32, y + 4, w - 44, h - 8, size); controls.add(f); return f;
    }

    /**
     * val picks the icon, key is the JSON field, and match is the value stored when tapped.
     * Selected and unselected states use different fill, stroke and radio colours.
     */
    void choice(String text, final String val, final String key, final String match, float x, float y, float w, float h) {
        boolean on = value(key).equals(match); View b = new View(this); b.setBackground(shape(on ? -2074 : -657412, 8, on ? GOLD : -1906961)); design.add(b, x, y, w, h, 0);
        design.add(new Symbol(this, val, NAVY), x + 12, y + 9, 17, 17, 0); TextView t = label(text, x + 36, y + 10, w - 58, 14, 9.3f, NAVY, Typeface.BOLD, Gravity.LEFT); RadioMark m = new RadioMark(this, on); design.add(m, x + w - 22, y + 11, 13, 13, 0);
        // A tap collects unsaved text, stores the choice, persists it and rebuilds the whole page,
        // so the selected look comes from redrawing rather than updating views in place.
        View.OnClickListener click = new View.OnClickListener() { public void onClick(View v) { if (busy) return; collect(); put(key, match); persist(); render(); } };
        b.setOnClickListener(click); b.setContentDescription(text); b.setSelected(on); t.setOnClickListener(click); controls.add(b); controls.add(t);
    }

    void datePicker() {
        // Starts the dialog on the stored birth date when it splits into three numbers, shifting
        // the month to Calendar's zero-based form. Otherwise it opens on today.
        if (busy) return; Calendar c = Calendar.getInstance(); String[] parts = value("birthDate").split("-"); try { if (parts.length == 3) c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2])); } catch (Exception ignored) {}
        // The picker's month is zero-based, so a pick of 1990, 4, 7 is stored as "1990-05-07". The
        // label updates at once and the draft is persisted.
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() { public void onDateSet(DatePicker p, int y, int m, int day) { put("birthDate", String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, day)); dob.setText(displayDate(value("birthDate"))); persist(); } }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The dialog range, 1 January 1900 to now, is the same range validProfile checks, so any
        // date picked here passes that check.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis()); Calendar min = Calendar.getInstance(); min.set(1900, Calendar.JANUARY, 1); dialog.getDatePicker().setMinDate(min.getTimeInMillis()); dialog.show();
    }

    /**
     * Strict parsing rejects impossible dates such as "1990-02-30". A valid "1990-05-07" is shown
     * as "7 Mei 1990" with Indonesian month names, and anything else shows the prompt text.
     */
    static String displayDate(String s) { try { SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd", Locale.US); parse.setLenient(false); return new SimpleDateFormat("d MMMM yyyy", new Locale("id", "ID")).format(parse.parse(s)); } catch (Exception e) { return "Pilih tanggal lahir"; } }
    /**
     * Returns the first error message, checking in order name, phone, birth date and gender, or ""
     * when all pass. FirebaseRepository.save runs it again before writing.
     */
    static String validProfile(JSONObject d) {
        // Non-digits are removed before counting, so "+62 812-3456-7890" becomes "6281234567890",
        // 13 digits, which passes the 9–15 rule.
        if (d.optString("name").trim().length() < 2) return "Isi nama lengkap minimal 2 karakter."; String phone = d.optString("phone").replaceAll("[^0-9]", ""); if (!phone.matches("[0-9]{9,15}")) return "Isi nomor telepon 9–15 digit."; String date = d.optString("birthDate");
        // The regex is checked after a strict parse because the parser also accepts one-digit
        // parts such as "1990-5-7". Dates after now or before 1900-01-01 are rejected too.
        try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); f.setLenient(false); Date parsed = f.parse(date); Calendar min = Calendar.getInstance(); min.set(1900, 0, 1, 0, 0, 0); min.set(Calendar.MILLISECOND, 0); if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || parsed.getTime() > System.currentTimeMillis() || parsed.getTime() < min.getTimeInMillis()) throw new Exception(); } catch (Exception e) { return "Pilih tanggal lahir yang valid."; } if (!Arrays.asList("male", "female").contains(d.optString("gender"))) return "Pilih jenis kelamin."; return "";
    }
    /**
     * Once validation passes, the stored phone is replaced by its digits-only form and shown back
     * in the field before saving the profile with setup false.
     */
    void saveProfile() { collect(); String error = validProfile(data); if (!error.isEmpty()) { feedback(error); return; } put("phone", value("phone").replaceAll("[^0-9]", "")); phone.setText(value("phone")); save(false); }
    void save(final boolean setup) {
        // Takes a deep copy through toString so the background thread writes a snapshot that later
        // edits on the main thread cannot change.
        if (busy) return; final JSONObject copy; final String message; try { copy = new JSONObject(data.toString()); message = setup ? "Menyimpan alamat…" : "Menyimpan profil…"; } catch (Exception e) { return; }
        // Persists before the save starts, so the draft already holds everything if the save fails
        // or the process dies.
        setBusy(true, message); persist();
        // On success the step becomes 2 after a profile save or 3 after an address save.
        // acknowledged records whether the address save finished, which onCreate needs before it
        // resumes at step 3. commit is synchronous, so the step is on disk before render shows the
        // next page.
        io.execute(new Runnable() { public void run() { try { repository.save(CustomerSetupActivity236.this, identity, copy, setup); handler.post(new Runnable() { public void run() { if (!alive()) return; busy = false; step = setup ? 3 : 2; draft.edit().putBoolean("acknowledged", setup).putInt("step", step).putString("draft", data.toString()).commit(); hideKeyboard(); render(); } }); }
            catch (final Exception e) { handler.post(new Runnable() { public void run() { if (alive()) { setBusy(false, ""); feedback(e.getMessage() == null ? "Data belum tersimpan. Coba lagi." : e.getMessage()); } } }); } } });
    }
    /**
     * Enables or disables every registered control together and dims and relabels the primary
     * button. When busy ends, the label goes back to the one for the current step.
     */
    void setBusy(boolean state, String message) { busy = state; for (View v : controls) v.setEnabled(!state); if (next != null) { next.setEnabled(!state); next.setAlpha(state ? .65f : 1f); next.setText(state ? "Menyimpan…" : (step == 3 ? "Masuk ke Beranda" : "Selanjutnya")); } feedback(message); }

    void address() {
        View note = new View(this); note.setBackground(shape(-1182977, 8, 0)); design.add(note, 25, 263, 310, 40, 0); design.add(new Symbol(this, "pin", NAVY), 40, 276, 13, 17, 0); label("Alamat utama akan digunakan sebagai titik penjemputan\notomatis saat memesan layanan Kilatku.", 68, 272, 255, 25, 8.8f, NAVY, Typeface.NORMAL, Gravity.LEFT);
        // Typing in the query replaces the stored address and sets lat and lon to JSONObject.NULL.
        // optDouble then gives NaN, so hasPoint fails until a point is chosen again. selectPoint
        // sets changingQuery around its own setText so its point survives.
        query = field("Cari alamat atau ketik lokasi", value("address"), "search", 25, 309, 310, 31, 9.8f); query.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); query.setImeOptions(EditorInfo.IME_ACTION_SEARCH); query.setOnEditorActionListener(new TextView.OnEditorActionListener() { public boolean onEditorAction(TextView t, int action, KeyEvent e) { if (action == EditorInfo.IME_ACTION_SEARCH || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { search(); return true; } return false; } }); query.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { if (!changingQuery) { put("address", s.toString().trim()); put("lat", JSONObject.NULL); put("lon", JSONObject.NULL); if (map != null) map.invalidate(); if (addressText != null) addressText.setText("Cari dan pilih titik untuk memastikan alamat."); } } public void afterTextChanged(Editable s) {} });
        // Opens the device location flow, which may first ask for permission.
        iconButton("gps", 311, 315, 16, 18, "Gunakan lokasi saya", new View.OnClickListener() { public void onClick(View v) { gps(); } });
        // Tapping the preview opens AddressPicker, the same as the Ubah button.
        map = new MapPreview(this); design.add(map, 25, 346, 310, 91, 0); map.setContentDescription("Peta alamat utama. Ketuk untuk memilih titik."); map.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { picker(); } }); label("© OpenStreetMap", 29, 428, 100, 7, 5.8f, -13023910, Typeface.NORMAL, Gravity.LEFT);
        box(25, 443, 310, 61); View house = new View(this); house.setBackground(shape(-986120, 99, 0)); design.add(house, 34, 452, 34, 34, 0); design.add(new Symbol(this, "home", NAVY), 43, 461, 17, 17, 0); label("Alamat Utama", 77, 452, 181, 13, 9.6f, NAVY, Typeface.BOLD, Gravity.LEFT); addressText = label(value("address").isEmpty() ? "Belum ada alamat utama.\nCari alamat atau gunakan lokasi saya." : value("address"), 77, 467, 194, 31, 8.5f, GRAY, Typeface.NORMAL, Gravity.LEFT); addressText.setMaxLines(3);
        // The edit icon is sized and padded in pixels from density, outside the grid scaling, so
        // it stays 9 dp however wide the screen is.
        Button edit = small("Ubah", 280, 455, 47, 22); Drawable editIcon = iconDrawable("edit", NAVY); int editIconSize = Math.round(9 * getResources().getDisplayMetrics().density); editIcon.setBounds(0,0,editIconSize,editIconSize); edit.setPadding(Math.round(6 * getResources().getDisplayMetrics().density),0,Math.round(5 * getResources().getDisplayMetrics().density),0); edit.setCompoundDrawables(editIcon,null,null,null); edit.setCompoundDrawablePadding(Math.round(2 * getResources().getDisplayMetrics().density)); edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { picker(); } });
        // Defaults the label to "home" before the choices are built so one of them shows as
        // selected. The third choice stores "other" while using the pin icon.
        label("Label Alamat", 27, 512, 200, 14, 10, NAVY, Typeface.BOLD, Gravity.LEFT); if (value("label").isEmpty()) put("label", "home"); choice("Rumah", "home", "label", "home", 25, 527, 100, 32); choice("Kantor", "work", "label", "work", 132, 527, 99, 32); choice("Lainnya", "pin", "label", "other", 236, 527, 99, 32);
        status = label("", 26, 558, 308, 12, 8.2f, -5036514, Typeface.NORMAL, Gravity.CENTER); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Moving on needs a valid coordinate pair and an address of at least 5 characters.
        // profileFields enforces the same rules again during the save.
        next = primary("Selanjutnya", 22, 570, 316, 40, new View.OnClickListener() { public void onClick(View v) { if (!hasPoint() || value("address").trim().length() < 5) { feedback("Cari dan pilih alamat dengan titik lokasi yang valid."); return; } save(true); } });
    }
    /**
     * Needs both values present and finite, latitude within ±85 and longitude within ±180. The 85
     * limit matches profileFields, so the screen and the repository agree on valid points.
     */
    boolean hasPoint() { double la = data.optDouble("lat", Double.NaN), lo = data.optDouble("lon", Double.NaN); return !Double.isNaN(la) && !Double.isNaN(lo) && Math.abs(la) <= 85 && Math.abs(lo) <= 180; }
    /**
     * When a point exists, the picker gets the address with coordinates attached through
     * SafeGeo.marked. The chosen string must again yield at least two coordinates, and they are
     * stripped from the text before it is stored.
     */
    void picker() { if (busy) return; hideKeyboard(); AddressPicker.show(this, hasPoint() ? SafeGeo.marked(value("address"), data.optDouble("lat"), data.optDouble("lon")) : value("address"), new AddressPicker.Done() { public void use(String address) { double[] point = SafeGeo.coordinates(address); if (point == null || point.length < 2) { feedback("Alamat belum memiliki titik lokasi."); return; } selectPoint(SafeGeo.stripCoordinates(address), point[0], point[1]); } }); }
    void search() {
        // Queries shorter than 5 characters are refused before any lookup, the same minimum the
        // Next button applies.
        if (busy) return; final String text = query.getText().toString().trim(); if (text.length() < 5) { feedback("Ketik alamat lengkap minimal 5 karakter."); return; }
        // The query field stays disabled while SafeGeo.resolve runs. Any exception from the lookup
        // shows the not-found message. Both results are ignored once the user has left step 2.
        hideKeyboard(); feedback("Mencari alamat…"); query.setEnabled(false); io.execute(new Runnable() { public void run() { try { final double[] p = SafeGeo.resolve(CustomerSetupActivity236.this, text); handler.post(new Runnable() { public void run() { if (alive() && step == 2) { query.setEnabled(true); selectPoint(text, p[0], p[1]); } } }); } catch (Exception e) { handler.post(new Runnable() { public void run() { if (alive() && step == 2) { query.setEnabled(true); feedback("Alamat tidak ditemukan. Coba alamat lain atau pilih pada peta."); } } }); } } });
    }
    /**
     * Writes first and validates afterwards, so a rejected point still leaves its values in data,
     * and hasPoint keeps the Next button blocked. The changingQuery guard around setText stops the
     * watcher from wiping the new point. The map reload picks up the new coordinates.
     */
    void selectPoint(String address, double lat, double lon) { if (!alive() || step != 2) return; put("address", address); put("lat", lat); put("lon", lon); if (!hasPoint()) { feedback("Titik lokasi tidak valid."); return; } changingQuery = true; query.setText(address); changingQuery = false; addressText.setText(address); feedback(""); persist(); map.reload(); }

    void gps() {
        if (busy) return;
        // Either fine or coarse location is enough to go on. Without both, the request asks for
        // both and onRequestPermissionsResult calls gps again.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, GPS); return; }
        // Any earlier listener is removed first, so only one location request is active at a time.
        stopGps(); try {
            // Prefers the GPS provider and falls back to the network provider. If that is disabled
            // too, the user is asked to turn location on.
            locations = (LocationManager) getSystemService(LOCATION_SERVICE); String provider = locations.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            if (!locations.isProviderEnabled(provider)) { feedback("Aktifkan lokasi/GPS perangkat terlebih dahulu."); return; }
            // Stops updates on the first fix and reverse-geocodes on the io pool with Indonesian
            // locale. If no address line comes back, the text falls back to the coordinates to six
            // decimals, for example "Lokasi saya (-6.200000, 106.816666)".
            feedback("Mencari lokasi perangkat…"); locationListener = new LocationListener() { public void onLocationChanged(final Location location) { stopGps(); io.execute(new Runnable() { public void run() { String text = String.format(Locale.US, "Lokasi saya (%.6f, %.6f)", location.getLatitude(), location.getLongitude()); try { List<Address> found = new Geocoder(CustomerSetupActivity236.this, new Locale("id", "ID")).getFromLocation(location.getLatitude(), location.getLongitude(), 1); if (found != null && !found.isEmpty()) text = found.get(0).getAddressLine(0); } catch (Exception ignored) {} final String resolved = text; handler.post(new Runnable() { public void run() { selectPoint(resolved, location.getLatitude(), location.getLongitude()); } }); } }); } public void onStatusChanged(String p, int s, Bundle e) {} public void onProviderEnabled(String p) {} public void onProviderDisabled(String p) {} };
            // The 20-second timeout only acts if the listener it started is still the current one.
            // A later gps call or a fix already received replaces or clears locationListener, so
            // an old timer cannot cancel a newer request.
            final LocationListener started = locationListener; locations.requestLocationUpdates(provider, 0, 0, started); handler.postDelayed(new Runnable() { public void run() { if (locationListener == started) { stopGps(); if (alive()) feedback("Lokasi belum ditemukan. Coba lagi atau cari alamat."); } } }, 20000);
        } catch (Exception e) { stopGps(); feedback("Lokasi belum dapat diakses. Periksa izin dan GPS."); }
    }
    /**
     * Clears the listener reference even when removal fails. That is what makes the timeout check
     * above see the request as finished.
     */
    void stopGps() { if (locations != null && locationListener != null) { try { locations.removeUpdates(locationListener); } catch (Exception ignored) {} } locationListener = null; }
    /**
     * Any single granted entry counts, so a grant of coarse only still runs gps().
     */
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) { super.onRequestPermissionsResult(c, p, r); if (c == GPS) { boolean granted = false; for (int value : r) if (value == PackageManager.PERMISSION_GRANTED) granted = true; if (granted) gps(); else feedback("Izin lokasi ditolak. Anda tetap dapat mencari alamat."); } }

    void success() {
        // Step 3 page: a centred header, three badge columns 102 units apart with dividers between
        // them, and one button that goes on to the home screen.
        logo(128, 20, 105); label("Akun Anda", 61, 99, 238, 30, 28, -1, Typeface.BOLD_ITALIC, Gravity.CENTER); goldText("Berhasil Dibuat!", 43, 128, 274, 34, 28); label("Selamat bergabung di Kilatku Customer.\nSekarang Anda siap menikmati\nsemua layanan Kilatku.", 66, 162, 228, 42, 11, -789000, Typeface.NORMAL, Gravity.CENTER);
        panel(21, 414, 318, 109, 15); String[] icons = {"person", "pin", "work"}; String[] labels = {"Profil\nTersimpan", "Alamat Utama\nTelah Diatur", "Siap\nBertransaksi"};
        for (int i = 0; i < 3; i++) { design.add(new Badge(this, icons[i]), 57 + i * 102, 428, 44, 44, 0); label(labels[i], 41 + i * 102, 479, 76, 31, 10, NAVY, Typeface.BOLD, Gravity.CENTER); if (i < 2) { View line = new View(this); line.setBackgroundColor(-2499094); design.add(line, 129 + i * 102, 440, .6f, 59, 0); } }
        status = label("", 24, 588, 312, 17, 9, -1, Typeface.NORMAL, Gravity.CENTER); next = primary("Masuk ke Beranda", 22, 539, 316, 43, new View.OnClickListener() { public void onClick(View v) { enterHome(); } });
    }
    /**
     * Opens MainActivity by class name in a new, cleared task. If the launching intent carried a
     * continueIntent, its action, data, type and extras are copied on. The draft file is cleared
     * synchronously so a later visit starts from repository data.
     */
    void enterHome() { if (busy) return; try { Intent home = new Intent().setClassName(this, "id.biz.satset.delivery.MainActivity"); Intent next = getIntent().getParcelableExtra("continueIntent"); if (next != null) { home.setAction(next.getAction()).setDataAndType(next.getData(), next.getType()); if (next.getExtras() != null) home.putExtras(next.getExtras()); } home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); draft.edit().clear().commit(); startActivity(home); finish(); } catch (Exception e) { feedback("Beranda belum dapat dibuka. Coba lagi."); } }

    void pickPhoto() {
        // Persists before leaving for the document picker, because the activity may be destroyed
        // while the picker is in front.
        if (busy) return; persist();
        try { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivityForResult(i, PHOTO); } catch (Exception e) { feedback("Galeri belum dapat dibuka."); }
    }
    @Override protected void onActivityResult(int code, int result, Intent intent) {
        // Ignores results for other request codes, cancellations and missing URIs. setBusy locks
        // the form while the photo is decoded.
        super.onActivityResult(code, result, intent); if (code != PHOTO || result != RESULT_OK || intent == null || intent.getData() == null) return; final Uri uri = intent.getData(); feedback("Memproses foto…"); setBusy(true, "Memproses foto…");
        io.execute(new Runnable() { public void run() { try {
            // Reads the URI three times: once for bounds only, once to decode with a power-of-two
            // sample size, and once for the EXIF orientation. A 4000x3000 image goes 4000 > 1024
            // to 2000 > 1024 to 1000, so it is decoded at inSampleSize 4. Missing or unreadable
            // orientation is treated as normal.
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; try (InputStream in = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bounds); } if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException(); int sample = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2; bounds.inSampleSize = sample; bounds.inJustDecodeBounds = false; Bitmap source; try (InputStream in = getContentResolver().openInputStream(uri)) { source = BitmapFactory.decodeStream(in, null, bounds); } if (source == null) throw new IOException(); int orientation = ExifInterface.ORIENTATION_NORMAL; try (InputStream in = getContentResolver().openInputStream(uri)) { if (in != null) orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); } catch (Exception ignored) {}
            // Maps each EXIF orientation to a matrix. Transpose and transverse are a 90 or 270
            // degree rotation followed by a horizontal mirror. Unlisted values leave the identity
            // matrix.
            Matrix transform = new Matrix(); switch (orientation) { case ExifInterface.ORIENTATION_ROTATE_90: transform.setRotate(90); break; case ExifInterface.ORIENTATION_ROTATE_180: transform.setRotate(180); break; case ExifInterface.ORIENTATION_ROTATE_270: transform.setRotate(270); break; case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: transform.setScale(-1, 1); break; case ExifInterface.ORIENTATION_FLIP_VERTICAL: transform.setScale(1, -1); break; case ExifInterface.ORIENTATION_TRANSPOSE: transform.setRotate(90); transform.postScale(-1, 1); break; case ExifInterface.ORIENTATION_TRANSVERSE: transform.setRotate(270); transform.postScale(-1, 1); break; }
            // After rotating, the longer side is scaled down to at most 512 px and never up, so a
            // 1000x750 bitmap becomes 512x384. It is saved as a JPEG at quality 75 in a data URI
            // that loadAvatar can decode.
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), transform, true); float scale = Math.min(1f, 512f / Math.max(source.getWidth(), source.getHeight())); source = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), true); ByteArrayOutputStream out = new ByteArrayOutputStream(); source.compress(Bitmap.CompressFormat.JPEG, 75, out); final String photo = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            // Stores the photo in profilePhoto, which is what profileFields sends, persists the
            // draft and redraws the avatar.
            handler.post(new Runnable() { public void run() { if (!alive()) return; put("profilePhoto", photo); persist(); setBusy(false, ""); loadAvatar(); } });
        } catch (Exception | OutOfMemoryError e) { photoError(); } } });
    }
    /**
     * Called from the io thread, so it posts to the main thread before touching views.
     */
    void photoError() { handler.post(new Runnable() { public void run() { if (alive()) { setBusy(false, ""); feedback("Foto tidak dapat dibaca. Pilih gambar lain."); } } }); }
    void loadAvatar() {
        // A local profilePhoto wins over photoUrl. With neither present, the placeholder icon
        // stays.
        if (avatar == null) return; final Avatar current = avatar; final String image = value(value("profilePhoto").isEmpty() ? "photoUrl" : "profilePhoto"); if (image.isEmpty()) return;
        // Data URIs are decoded from the text after the first comma. https URLs are fetched with
        // 7-second connect and read timeouts. Any other scheme, or a failure, leaves the avatar
        // unchanged.
        io.execute(new Runnable() { public void run() { Bitmap b = null; try { if (image.startsWith("data:image/")) { byte[] bytes = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT); b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); } else if (image.startsWith("https://")) { URLConnection c = new URL(image).openConnection(); c.setConnectTimeout(7000); c.setReadTimeout(7000); try (InputStream in = c.getInputStream()) { b = BitmapFactory.decodeStream(in); } } } catch (Exception | OutOfMemoryError ignored) {} final Bitmap picture = b; handler.post(new Runnable() { public void run() { if (alive() && avatar == current && picture != null) { current.bitmap = picture; current.invalidate(); } } }); } });
    }
    /**
     * Ignored while busy. From step 2, back stops GPS and returns to the profile page with step 1
     * stored in the draft. From step 3 it acts like the finish button. From step 1 it saves the
     * draft and closes.
     */
    @Override public void onBackPressed() { if (busy) return; if (step == 2) { stopGps(); persist(); step = 1; persist(); render(); } else if (step == 3) enterHome(); else { persist(); finish(); } }
    void hideKeyboard() { try { ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0); } catch (Exception ignored) {} }
    /**
     * Saves the draft and stops location updates whenever the screen loses the foreground.
     */
    @Override protected void onPause() { persist(); stopGps(); super.onPause(); }
    /**
     * Setting closed first makes every pending callback fail alive(). Removing handler callbacks
     * and stopping both pools drops queued work, including the GPS and map timeouts.
     */
    @Override protected void onDestroy() { closed = true; stopGps(); handler.removeCallbacksAndMessages(null); io.shutdownNow(); mapIO.shutdownNow(); super.onDestroy(); }

    /**
     * Radius is given in dp. The stroke is 0.6 dp and at least 1 px, and a stroke colour of 0
     * means no outline.
     */
    GradientDrawable shape(int fill, float radius, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(radius * getResources().getDisplayMetrics().density); if (stroke != 0) d.setStroke(Math.max(1, Math.round(0.6f * getResources().getDisplayMetrics().density)), stroke); return d; }
    /**
     * Draws a rounded card with a vertical gradient as its background.
     */
    View panel(float x, float y, float w, float h, float radius) { View v = new View(this); GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-1, -460033}); d.setCornerRadius(radius * getResources().getDisplayMetrics().density); v.setBackground(d); design.add(v, x, y, w, h, 0); return v; }
    View box(float x, float y, float w, float h) { View v = new View(this); v.setBackground(shape(-591619, 8, -2235668)); design.add(v, x, y, w, h, 0); return v; }
    /**
     * maxLines is set to the number of newline-separated lines. Design uses this value to choose
     * between single-line width fitting and multi-line shrinking.
     */
    TextView label(String text, float x, float y, float w, float h, float size, int fill, int style, int horizontal) { TextView l = new TextView(this); l.setText(text); l.setTextColor(fill); l.setTypeface(Typeface.create("sans-serif", style)); l.setIncludeFontPadding(false); l.setGravity(horizontal | Gravity.CENTER_VERTICAL); l.setPadding(0, 0, 0, 0); l.setMaxLines(text.contains("\n") ? text.split("\n").length : 1); design.add(l, x, y, w, h, size); return l; }
    /**
     * The gradient shader is rebuilt on every layout change so it spans the text view's current
     * height, from 0 to bottom − top.
     */
    void goldText(String text, float x, float y, float w, float h, float size) { final TextView t = label(text, x, y, w, h, size, -9618, Typeface.BOLD_ITALIC, step == 3 ? Gravity.CENTER : Gravity.LEFT); t.addOnLayoutChangeListener(new View.OnLayoutChangeListener() { public void onLayoutChange(View v, int l, int top, int r, int bottom, int a, int b, int c, int d) { t.getPaint().setShader(new LinearGradient(0, 0, 0, Math.max(1, bottom - top), new int[]{0xFFFFFFF1, -7046, -2121429}, null, Shader.TileMode.CLAMP)); } }); }
    /**
     * Finds the drawable resource by name at run time. Without a description, the image is hidden
     * from accessibility services.
     */
    void vector(String n, float x, float y, float w, float h, String desc) { ImageView i = new ImageView(this); i.setImageResource(getResources().getIdentifier(n, "drawable", getPackageName())); i.setScaleType(ImageView.ScaleType.FIT_CENTER); if (desc != null) i.setContentDescription(desc); else i.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); design.add(i, x, y, w, h, 0); }
    /**
     * Every interactive view on the current page. setBusy disables the whole list and render
     * clears it before the next page is built.
     */
    final ArrayList<View> controls = new ArrayList<View>();
    /**
     * The back arrow gets a lighter tint than the other icons because it sits on the dark header.
     */
    View iconButton(String icon, float x, float y, float w, float h, String desc, View.OnClickListener click) { ImageView button = new ImageView(this); button.setImageDrawable(iconDrawable(icon, icon.equals("back") ? -1 : NAVY)); button.setPadding(2, 2, 2, 2); button.setContentDescription(desc); button.setOnClickListener(click); design.add(button, x, y, w, h, 0); controls.add(button); return button; }
    /**
     * Minimum sizes, padding and the state animator are cleared so the exact size set by Design's
     * measure pass is not enlarged by the button's defaults.
     */
    Button small(String text, float x, float y, float w, float h) { Button b = new Button(this); b.setText(text); b.setTextColor(NAVY); b.setAllCaps(false); b.setSingleLine(true); b.setPadding(0, 0, 0, 0); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0); b.setStateListAnimator(null); b.setBackground(shape(-1, 99, NAVY)); design.add(b, x, y, w, h, 8.6f); controls.add(b); return b; }
    /**
     * The tag tells Design to add a trailing arrow icon. The font is changed on the last Item,
     * which only works because small() has just added this button.
     */
    Button primary(String text, float x, float y, float w, float h, View.OnClickListener click) { Button b = small(text, x, y, w, h); b.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); b.setTextColor(NAVY); GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-4722, -9371, -1660876}); d.setCornerRadius(99 * getResources().getDisplayMetrics().density); b.setBackground(new RippleDrawable(ColorStateList.valueOf(537073462), d, d.getConstantState().newDrawable())); b.setOnClickListener(click); b.setTag("setup-primary"); b.setClipToOutline(true); design.items.get(design.items.size() - 1).font = 15; return b; }
    // mutate() gives each caller its own copy, so tinting one does not change other users of the same resource.
    Drawable iconDrawable(String name, int tint) {
        Drawable base = getResources().getDrawable(getResources().getIdentifier("setup_icon_" + name + "236", "drawable", getPackageName()), getTheme()).mutate(); base.setTint(tint); return base;
    }
    /**
     * Draws an icon into a 24x24 unit box. Callers scale or translate the canvas first to place
     * and size it.
     */
    static void drawVector(Canvas c, Resources r, String name, int tint) { Drawable d = r.getDrawable(r.getIdentifier("setup_icon_" + name + "236", "drawable", "id.biz.satset.delivery"), null).mutate(); d.setTint(tint); d.setBounds(0, 0, 24, 24); d.draw(c); }

    /**
     * One positioned child: the view plus its x, y, width and height in 360x640 grid units, and a
     * text size in grid units, where 0 means no text sizing.
     */
    static final class Item { View v; float x, y, w, h, font; Item(View v, float x, float y, float w, float h, float font) { this.v = v; this.x = x; this.y = y; this.w = w; this.h = h; this.font = font; } }
    /**
     * Places every child at absolute grid coordinates, scaling x by sx and y by sy, with art
     * filling the whole area behind them.
     */
    static final class Design extends FrameLayout {
        ArrayList<Item> items = new ArrayList<Item>(); float sx, sy; int fullHeight; ImageView art;
        Design(Context c) { super(c); }
        /**
         * The LayoutParams size is only a placeholder. Real sizes come from onMeasure, which
         * measures each child exactly.
         */
        void add(View v, float x, float y, float w, float h, float font) { items.add(new Item(v, x, y, w, h, font)); addView(v, new LayoutParams(1, 1)); }
        /**
         * Children are placed at their scaled grid position using the size set in onMeasure. For
         * example, with sy 3.4375 an item at y 212 lands at pixel 729.
         */
        protected void onLayout(boolean changed, int l, int t, int r, int b) { if (art != null) art.layout(0, 0, r - l, b - t); for (Item item : items) { int left = Math.round(item.x * sx), top = Math.round(item.y * sy); item.v.layout(left, top, left + item.v.getMeasuredWidth(), top + item.v.getMeasuredHeight()); } }
        protected void onMeasure(int wSpec, int hSpec) {
            // Uses the scroll view's current height as the floor for this view's height.
            int width = MeasureSpec.getSize(wSpec); int parentHeight = 0; if (getParent() instanceof View) parentHeight = ((View) getParent()).getHeight();
            // Layout coordinates are on a 360x640 grid, scaled to the available width.
            int wanted = MeasureSpec.getMode(hSpec) == MeasureSpec.EXACTLY ? Math.max(parentHeight, MeasureSpec.getSize(hSpec)) : parentHeight; fullHeight = Math.max(fullHeight, wanted); sx = width / 360f; float fontScale = getResources().getConfiguration().fontScale;
            // fullHeight only grows, so when the keyboard shrinks the scroll view the content
            // keeps its full height and scrolls instead. At 1080 px wide, sx is 3 and the fallback
            // height is 3 × 640 × 0.9 = 1728. A taller parent of 2200 px gives sy = 2200 / 640 =
            // 3.4375.
            final int height = Math.max(fullHeight, Math.round(sx * 640f * (fontScale > 1.05f ? fontScale : 0.9f))); sy = (height > 0 ? height : Math.round(sx * 640f)) / 640f; setMeasuredDimension(width, (height > 0 ? height : Math.round(sx * 640f))); if (art != null) { art.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height > 0 ? height : Math.round(sx * 640f), MeasureSpec.EXACTLY)); }
            // item.font is in grid units, so dividing by density in SP gives font × sx pixels at
            // font scale 1; for example, font 10 at sx 3 is 30 px. The text size is reset on every
            // pass so the fitting below starts again from the nominal size.
            final float density = getResources().getDisplayMetrics().density; for (Item item : items) { int w = Math.max(1, Math.round(item.w * sx)), h = Math.max(1, Math.round(item.h * sy)); if (item.v instanceof TextView) { TextView text = (TextView) item.v; text.setTextScaleX(1); text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.font * sx / density);
                if ((!(text instanceof EditText)) && text.getMaxLines() == 1) {
                    // The arrow is added once as an image span on an object-replacement character
                    // after an en space. Later passes only resize the existing span to 16 grid
                    // units.
                    if ("setup-primary".equals(text.getTag())) { ImageSpan[] found = text.getText() instanceof Spanned ? ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class) : new ImageSpan[0]; int size = Math.round(16 * sx); if (found.length == 0) { SpannableString s = new SpannableString(text.getText() + "\u2002\uFFFC"); Drawable arrow = getResources().getDrawable(getResources().getIdentifier("setup_icon_arrow236", "drawable", "id.biz.satset.delivery"), null).mutate(); arrow.setTint(NAVY); arrow.setBounds(0, 0, size, size); s.setSpan(new ImageSpan(arrow, ImageSpan.ALIGN_BASELINE), s.length() - 1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); text.setText(s); } else found[0].getDrawable().setBounds(0, 0, size, size); }
                    float needed = Layout.getDesiredWidth(text.getText(), text.getPaint()); float available = w;
                    // Shrinks the text in proportion so it fits with 2 units to spare. For
                    // example, 330 px of text in a 300 px box at sx 3 is scaled by 294 / 330.
                    if (needed > available - sx * 2 && needed > 0) text.setTextSize(0, text.getTextSize() * (available - sx * 2) / needed);
                } else if ((!(text instanceof EditText)) && text.getMaxLines() > 1) { float minimum = item.font * sx * .90f; for (int pass = 0; pass < 18; pass++) { StaticLayout fit = new StaticLayout(text.getText(), text.getPaint(), w, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false); if (fit.getLineCount() <= text.getMaxLines() && fit.getHeight() <= h) break; if (text.getTextSize() <= minimum) { text.setEllipsize(TextUtils.TruncateAt.END); break; } text.setTextSize(0, Math.max(minimum, text.getTextSize() * .95f)); } }
            } item.v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)); }
        }
    }

    /**
     * Draws a named 24-unit icon stretched to the view's size, and is hidden from accessibility
     * services.
     */
    static class Symbol extends View {
        String type; int color;
        Symbol(Context c, String type, int color) { super(c); this.type = type; this.color = color; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas c) { c.save(); c.scale(getWidth() / 24f, getHeight() / 24f); drawVector(c, getResources(), type, color); c.restore(); }
    }
    static final class Avatar extends View {
        Bitmap bitmap; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Avatar(Context c) { super(c); }
        @Override protected void onDraw(Canvas c) {
            // Uses the shorter side as the diameter and fills a plain circle first, so a square
            // shows behind the photo or placeholder.
            float r = Math.min(getWidth(), getHeight()); paint.setShader(null); paint.setColor(-1249032); c.drawCircle(r / 2, r / 2, r / 2, paint);
            // Centre-crops the photo into the circle. For a 512x384 bitmap and r = 189 the scale
            // is 189 / 384 ≈ 0.492, giving 252 px wide, shifted left by 31.5 px.
            if (bitmap != null) { BitmapShader sh = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP); float scale = r / Math.min(bitmap.getWidth(), bitmap.getHeight()); Matrix m = new Matrix(); m.setScale(scale, scale); m.postTranslate((r - bitmap.getWidth() * scale) / 2, (r - bitmap.getHeight() * scale) / 2); sh.setLocalMatrix(m); paint.setShader(sh); c.drawCircle(r / 2, r / 2, r / 2 - 2, paint); paint.setShader(null); }
            else { c.save(); c.translate(r * .27f, r * .25f); c.scale(r * .45f / 24f, r * .45f / 24f); drawVector(c, getResources(), "person", NAVY); c.restore(); }
            // Paints a white 2 px ring over the edge and then restores fill style, because the
            // Paint object is reused on the next draw.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(-1); c.drawCircle(r / 2, r / 2, r / 2 - 1, paint); paint.setStyle(Paint.Style.FILL);
        }
    }
    /**
     * Inner class, because it reads data, handler and map from the activity. ticket numbers each
     * reload so results from older loads are dropped.
     */
    final class MapPreview extends View {
        /**
         * A preview built with a stored point starts loading after it is attached, through post.
         */
        Bitmap image; String message = "Pilih alamat untuk menampilkan peta"; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); int ticket; MapPreview(Context c) { super(c); setBackground(shape(-1117448, 8, 0)); setClipToOutline(true); if (hasPoint()) post(new Runnable() { public void run() { reload(); } }); }
        @Override protected void onDraw(Canvas c) {
            // Crops the bitmap to the view's aspect ratio about its centre. A 512x256 image in a
            // view with ratio 3.41 keeps the full width and 150 rows starting at row 53.
            super.onDraw(c); if (image != null) { float viewRatio = (float) getWidth() / Math.max(1, getHeight()); int w = image.getWidth(), h = image.getHeight(); if (w / (float) h > viewRatio) w = Math.round(h * viewRatio); else h = Math.round(w / viewRatio); int left = (image.getWidth() - w) / 2, top = (image.getHeight() - h) / 2; c.drawBitmap(image, new Rect(left, top, left + w, top + h), new Rect(0, 0, getWidth(), getHeight()), paint); } else { paint.setColor(GRAY); paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10); paint.setTextAlign(Paint.Align.CENTER); c.drawText(message, getWidth() / 2f, getHeight() * (hasPoint() ? .72f : .5f), paint); }
            // The pin sits in the centre over a loaded map, or higher at 35 percent height when
            // only the message is shown below it.
            if (hasPoint()) { float size = 16 * getResources().getDisplayMetrics().density; c.save(); c.translate(getWidth() / 2f - size / 2, getHeight() * (image == null ? .35f : .5f) - size / 2); c.scale(size / 24f, size / 24f); drawVector(c, getResources(), "pin", NAVY); c.restore(); }
        }
        // Builds a 3x3 block of zoom-16 tiles around the point (cached on disk) and crops a 512x256 view centred on it.
        void reload() { final int id = ++ticket; image = null; if (!hasPoint()) { invalidate(); return; } final double la = data.optDouble("lat"), lo = data.optDouble("lon"); message = "Memuat peta…"; invalidate(); handler.postDelayed(new Runnable() { public void run() { if (alive() && map == MapPreview.this && id == ticket && image == null && message.startsWith("Memuat")) { message = "Peta belum dimuat. Ketuk untuk memilih titik."; invalidate(); } } }, 15000);
            // Uses the standard tile formula with 2^16 = 65536 tiles per axis at zoom 16. Latitude
            // 0 and longitude 0 give tx = ty = 32768. Each of the nine tiles is read from the
            // cache directory or downloaded and then cached. The loop stops quietly once the
            // preview is replaced or a newer reload begins, and a missing tile fails the whole
            // load.
            mapIO.execute(new Runnable() { public void run() { try { int zoom = 16; double tx = (lo + 180) / 360 * 65536, ty = (1 - Math.log(Math.tan(Math.toRadians(la)) + 1 / Math.cos(Math.toRadians(la))) / Math.PI) / 2 * 65536; int baseX = (int) Math.floor(tx), baseY = (int) Math.floor(ty); Bitmap canvasBitmap = Bitmap.createBitmap(768, 768, Bitmap.Config.RGB_565); Canvas cv = new Canvas(canvasBitmap); cv.drawColor(-1117448); for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) { if (!alive() || map != MapPreview.this || id != ticket) return; String name = zoom + "-" + (baseX + x) + "-" + (baseY + y) + ".png"; File cache = new File(getCacheDir(), "setup236-tile-" + name); Bitmap tile = cache.isFile() ? BitmapFactory.decodeFile(cache.toString()) : null; if (tile == null) { HttpURLConnection http = (HttpURLConnection) new URL("https://tile.openstreetmap.org/" + zoom + "/" + (baseX + x) + "/" + (baseY + y) + ".png").openConnection(); http.setRequestProperty("User-Agent", "KilatkuCustomer/5.3.236 (Android address preview)"); http.setConnectTimeout(5000); http.setReadTimeout(5000); try (InputStream in = http.getInputStream()) { tile = BitmapFactory.decodeStream(in); } finally { http.disconnect(); } if (tile != null) try (FileOutputStream out = new FileOutputStream(cache)) { tile.compress(Bitmap.CompressFormat.PNG, 100, out); } } if (tile == null) throw new IOException(); cv.drawBitmap(tile, 256 + x * 256, 256 + y * 256, null); }
                // The point sits at canvas pixel ((tx − baseX + 1) × 256, (ty − baseY + 1) × 256).
                // A fraction of 0.5 on both axes puts it at (384, 384), and the crop starts at
                // (128, 256), which centres it in the 512x256 result. The clamps keep the crop
                // inside the 768x768 canvas.
                final Bitmap result = Bitmap.createBitmap(canvasBitmap, Math.max(0, Math.min(256, Math.round((float) ((tx - baseX + 1) * 256) - 256f))), Math.max(0, Math.min(512, Math.round((float) ((ty - baseY + 1) * 256) - 128f))), 512, 256); handler.post(new Runnable() { public void run() { if (alive() && map == MapPreview.this && id == ticket) { image = result; message = result == null ? "Peta belum dimuat. Ketuk untuk memilih atau coba lagi." : ""; invalidate(); } } }); } catch (Exception | OutOfMemoryError failed) { handler.post(new Runnable() { public void run() { if (alive() && map == MapPreview.this && id == ticket) { image = null; message = "Peta belum dimuat. Ketuk untuk memilih atau coba lagi."; invalidate(); } } }); } } });
        }
    }
    /**
     * Draws an outer ring and an inner dot at 78 percent of the radius, with the colours set by
     * selected.
     */
    static final class RadioMark extends View { boolean selected; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); RadioMark(Context c, boolean selected) { super(c); this.selected = selected; } @Override protected void onDraw(Canvas c) { float r = Math.min(getWidth(), getHeight()) / 2f; paint.setColor(selected ? GOLD : -6314060); c.drawCircle(r, r, r, paint); paint.setColor(selected ? NAVY : -1); c.drawCircle(r, r, r * .78f, paint); } }
    /**
     * Works on a 44-unit grid: a gold ring around a dark disc with the icon, plus a small gradient
     * disc with a check mark at the lower right.
     */
    static final class Badge extends View { String icon; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Badge(Context c, String icon) { super(c); this.icon = icon; } @Override protected void onDraw(Canvas c) { float s = Math.min(getWidth(), getHeight()) / 44f; c.save(); c.scale(s, s); paint.setColor(GOLD); c.drawCircle(21, 21, 21, paint); paint.setColor(NAVY); c.drawCircle(21, 21, 19.5f, paint); c.save(); c.translate(10, 9); c.scale(.9f, .9f); drawVector(c, getResources(), icon, -10643); c.restore(); paint.setShader(new LinearGradient(28, 29, 40, 43, -4467, -1793756, Shader.TileMode.CLAMP)); c.drawCircle(36, 36, 8, paint); paint.setShader(null); c.translate(30, 30); c.scale(.5f, .5f); drawVector(c, getResources(), "check", NAVY); c.restore(); } }
    /**
     * Works on a 230x24 grid with circles at x 12, 114 and 216. The first or second connector is
     * partly filled for the active step, earlier steps show a check mark, and the others show
     * their number.
     */
    static final class Stepper extends View { int step; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Stepper(Context c, int step) { super(c); this.step = step; setContentDescription("Langkah " + step + " dari 3"); } @Override protected void onDraw(Canvas c) { float sx = getWidth() / 230f, sy = getHeight() / 24f; c.save(); c.scale(sx, sy); paint.setStrokeWidth(2); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(-2104339); c.drawLine(22, 12, 89, 12, paint); c.drawLine(125, 12, 192, 12, paint); paint.setShader(new LinearGradient(0, 0, 80, 0, -8335, -4360427, Shader.TileMode.CLAMP)); c.drawLine(step == 1 ? 22 : 125, 12, step == 1 ? 60 : 165, 12, paint); paint.setShader(null); for (int i = 0; i < 3; i++) { float cx = 12 + i * 102; paint.setColor(i + 1 == step ? GOLD : -3946027); c.drawCircle(cx, 12, 11, paint); if (i + 1 == step) { paint.setColor(NAVY); c.drawCircle(cx, 12, 8.5f, paint); } paint.setColor(i + 1 == step ? -7542 : -1); paint.setTextSize(11); paint.setTextAlign(Paint.Align.CENTER); if (i + 1 < step) { c.save(); c.translate(cx - 6, 6); c.scale(.5f, .5f); drawVector(c, getResources(), "check", -1); c.restore(); } else c.drawText(String.valueOf(i + 1), cx, 16, paint); } c.restore(); } }

    static final class FirebaseRepository implements Repository {
        /**
         * Returns "session uid.customer uid". Both parts must be 1 to 128 characters from letters,
         * digits, underscore and hyphen. The combined value names the draft file and is compared
         * again in save to detect a switch of account.
         */
        public String identity(Context c) throws Exception { if (!CustomerGoogleSession88.signed(c)) throw new Exception("Silakan masuk Google lagi."); String uid = CustomerGoogleSession88.session(c).getString("uid", ""), owner = CustomerGoogleSession88.customer(c).getString("uid", ""); if (!uid.matches("[A-Za-z0-9_-]{1,128}") || !owner.matches("[A-Za-z0-9_-]{1,128}")) throw new Exception("Sesi customer belum valid. Masuk Google lagi."); return uid + "." + owner; }
        /**
         * Builds the starting fields from the customer preferences. The photo falls back to
         * profilePhotoUrl and the name to the session's display name. Coordinates come from the
         * marked home address, or else from the separate lat/lon strings; if those do not parse,
         * lat and lon stay absent.
         */
        public JSONObject load(Context c) throws Exception { JSONObject d = new JSONObject(); SharedPreferences prefs = CustomerGoogleSession88.customer(c); for (String key : new String[]{"name", "phone", "birthDate", "gender", "profilePhoto", "photoUrl"}) d.put(key, prefs.getString(key, "")); if (d.optString("profilePhoto").isEmpty()) d.put("profilePhoto", prefs.getString("profilePhotoUrl", "")); if (d.optString("name").isEmpty()) d.put("name", CustomerGoogleSession88.session(c).getString("displayName", "")); d.put("label", prefs.getString("primaryAddressLabel", "home")); String home = prefs.getString("homeLocationAddress", prefs.getString("addressHome", "")); d.put("address", SafeGeo.stripCoordinates(home)); double[] point = SafeGeo.coordinates(home); if (point != null && point.length >= 2) { d.put("lat", point[0]); d.put("lon", point[1]); } else try { d.put("lat", Double.parseDouble(prefs.getString("primaryAddressLat", ""))); d.put("lon", Double.parseDouble(prefs.getString("primaryAddressLon", ""))); } catch (Exception ignored) {} return d; }
        public void save(Context c, String identity, JSONObject data, boolean setup) throws Exception {
            // IN_FLIGHT lets only one account write run at a time. A second call fails at once
            // instead of waiting, and the finally block below always releases it.
            if (!CustomerGoogleSession88.IN_FLIGHT.compareAndSet(false, true)) throw new Exception("Proses akun masih berjalan. Coba lagi sebentar.");
            // Checks the account and the profile again here, so a snapshot that has gone stale or
            // is invalid is refused before any network call.
            try { if (!identity(c).equals(identity)) throw new Exception("Akun berubah. Buka ulang halaman ini."); String error = validProfile(data); if (!error.isEmpty()) throw new Exception(error);
            // profileFields may throw for a missing point or a bad label. The email, auth uid and
            // a timestamp are added to every write.
            JSONObject fields = profileFields(data, setup); SharedPreferences session = CustomerGoogleSession88.session(c), customerPrefs = CustomerGoogleSession88.customer(c); String uid = session.getString("uid", ""), owner = customerPrefs.getString("uid", ""); fields.put("email", session.getString("email", "")).put("authUid", uid).put("updatedAt", System.currentTimeMillis());
            String token = CustomerGoogleSession88.oldToken(c); if (token.isEmpty()) throw new Exception("Sesi Google berakhir. Silakan masuk kembali.");
            // One multi-path PATCH writes the same fields under both the customer record and the account record.
            if (!identity(c).equals(identity)) throw new Exception("Akun berubah. Buka ulang halaman ini."); JSONObject atomic = new JSONObject(); String[] paths = {"customers/" + owner + "/", "customerAccounts/" + uid + "/"}; for (String p : paths) { Iterator<String> it = fields.keys(); while (it.hasNext()) { String k = it.next(); atomic.put(p + k, fields.get(k)); } }
            // Keys like "customers/<owner>/name" and "customerAccounts/<uid>/name" make one
            // request update both records. A 401 or 403 gets a permission message and other
            // failures a connection message.
            CustomerGoogleSession88.Response response = CustomerGoogleSession88.http("PATCH", CustomerGoogleSession88.db("/", token), atomic.toString(), false); if (!response.ok()) throw new Exception(response.code == 401 || response.code == 403 ? "Penyimpanan ditolak server. Periksa sesi dan izin Firebase." : "Data belum tersimpan di server. Periksa koneksi dan coba lagi.");
            // Only String values are cached locally, so profileComplete and updatedAt are skipped
            // here, and profileComplete goes to the session preferences instead. A failed commit
            // becomes an error even though the server already has the data, so the screen stays
            // busy-free and the user can retry.
            if (!identity(c).equals(identity)) throw new Exception("Akun berubah setelah penyimpanan. Masuk kembali."); SharedPreferences.Editor cached = customerPrefs.edit(); Iterator<String> it = fields.keys(); while (it.hasNext()) { String k = it.next(); if (fields.get(k) instanceof String) cached.putString(k, fields.getString(k)); } if (!cached.commit()) throw new Exception("Data sudah diterima server, tetapi belum tersimpan di HP. Coba lagi."); if (!session.edit().putBoolean("profileComplete", setup).commit()) throw new Exception("Sesi belum tersimpan di HP. Coba lagi.");
            // After the address step, the entry is also merged into the owner's profile map under
            // its label key, replacing only that label's earlier entry.
            if (setup) { SharedPreferences profile = c.getSharedPreferences("customer_profile134_" + owner, MODE_PRIVATE); JSONObject current = new JSONObject(profile.getString("data", "{}")), entry = new JSONObject().put("address", data.getString("address")).put("lat", data.getDouble("lat")).put("lon", data.getDouble("lon")).put("note", ""); current.put(data.optString("label", "home"), entry); c.getSharedPreferences("customer_profile134_" + owner, MODE_PRIVATE).edit().putString("data", current.toString()).commit(); }
            } finally { CustomerGoogleSession88.IN_FLIGHT.set(false); }
        }
        /**
         * Copies the four profile fields. A photo, when present, is written under both
         * profilePhoto and profilePhotoUrl.
         */
        static JSONObject profileFields(JSONObject data, boolean setup) throws Exception { JSONObject fields = new JSONObject(); for (String key : new String[]{"name", "phone", "birthDate", "gender"}) fields.put(key, data.optString(key)); if (!data.optString("profilePhoto").isEmpty()) { fields.put("profilePhoto", data.getString("profilePhoto")).put("profilePhotoUrl", data.getString("profilePhoto")); } fields.put("profileComplete", setup);
            // For the address step it enforces the same point rules as hasPoint and a label of
            // home, work or other. It stores the address with coordinates attached and lat/lon as
            // strings. home also fills addressHome, and work fills addressWork.
            if (setup) { double la = data.optDouble("lat", Double.NaN), lo = data.optDouble("lon", Double.NaN); if (Double.isNaN(la) || Double.isNaN(lo) || Math.abs(la) > 85 || Math.abs(lo) > 180 || data.optString("address").trim().length() < 5) throw new Exception("Pilih alamat dengan titik lokasi yang valid."); String label = data.optString("label", "home"); if (!Arrays.asList("home", "work", "other").contains(label)) throw new Exception("Label alamat tidak valid."); String address = SafeGeo.marked(data.getString("address"), la, lo); fields.put("homeLocationAddress", address).put("homeLocationSource", "saved").put("primaryAddressLabel", label).put("primaryAddressLat", Double.toString(la)).put("primaryAddressLon", Double.toString(lo)); if (label.equals("home")) fields.put("addressHome", address); if (label.equals("work")) fields.put("addressWork", address); } return fields; }
    }
}
