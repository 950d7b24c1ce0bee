/*
 * Tests the customer's way in under Robolectric: the splash, onboarding, the Google sign-in
 * screen, the setup wizard, the account page and session recovery. Each test starts StandIn first;
 * StandIn.signIn is called with true where a test expects a finished profile and with false before
 * the setup wizard. An activity that another one launches is caught with started(), which waits
 * for the next started intent and checks its class, and idle() moves the main looper's clock on
 * while polling. Some tests call the validation helpers directly rather than going through a
 * screen.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** First launch, Google sign-in, the setup wizard, logout and session recovery, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The Robolectric application, whose shadow queues the intents of started activities.
     */
    Application app;

    @Before public void backend() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test public void firstLaunchGoesFromSplashThroughOnboardingToSignIn() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, CustomerSplash231.class.getName());
        Robolectric.buildActivity(CustomerSplash231.class, launch).setup();
        // Onboarding is built from the intent the splash started, as the system would do.
        CustomerOnboarding233 onboarding = Robolectric.buildActivity(CustomerOnboarding233.class, started(CustomerOnboarding233.class)).setup().get();
        // Four taps on next pass every slide and mark onboarding done in its preferences.
        for (int slide = 0; slide < 4; slide++) onboarding.screen.next.performClick();
        CustomerGoogleActivity88 signIn = Robolectric.buildActivity(CustomerGoogleActivity88.class, started(CustomerGoogleActivity88.class)).setup().get();
        assertTrue(signIn.loginScreen);
        assertEquals("Masuk dengan Google", signIn.google.getText().toString());
        assertTrue(app.getSharedPreferences(CustomerOnboarding233.PREF, 0).getBoolean(CustomerOnboarding233.DONE, false));
    }

    @Test public void laterLaunchWithCompleteSessionGoesStraightToMain() throws Exception {
        StandIn.signIn(app, true);
        app.getSharedPreferences(CustomerOnboarding233.PREF, 0).edit().putBoolean(CustomerOnboarding233.DONE, true).commit();
        Robolectric.buildActivity(CustomerSplash231.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Main must be started with CLEAR_TOP and SINGLE_TOP both set; the mask leaves any other
        // flags out of the comparison.
        int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(top, started(MainActivity.class).getFlags() & top);
    }

    @Test public void newAccountSignsInAndOpensSetupKeepingTheLocalCustomerId() throws Exception {
        // A customer id made on this device before sign-in must be kept: the new account record
        // stores it as customerUid.
        CustomerGoogleSession88.customer(app).edit().putString("uid", "localCustomer1").commit();
        signInOnScreen();
        started(CustomerSetupActivity236.class);
        String authUid = CustomerGoogleSession88.session(app).getString("uid", "");
        assertEquals("localCustomer1", ((JSONObject) StandIn.read("customerAccounts/" + authUid)).getString("customerUid"));
        // Signed in but not ready, since the profile is yet to be completed.
        assertTrue(CustomerGoogleSession88.signed(app));
        assertFalse(CustomerGoogleSession88.ready(app));
    }

    @Test public void completeAccountSignsInOnANewDeviceAndOpensMain() throws Exception {
        String owner = StandIn.signIn(app, true);
        // Clearing both preference sets makes this a new device; signing in must restore uid and
        // phone from the account record.
        CustomerGoogleSession88.session(app).edit().clear().commit();
        CustomerGoogleSession88.customer(app).edit().clear().commit();
        signInOnScreen();
        started(MainActivity.class);
        assertEquals(owner, CustomerGoogleSession88.customer(app).getString("uid", ""));
        assertEquals("081234567890", CustomerGoogleSession88.customer(app).getString("phone", ""));
    }

    @Test public void setupWizardSavesProfileAndAddressThenOpensMain() throws Exception {
        String owner = StandIn.signIn(app, false), authUid = CustomerGoogleSession88.session(app).getString("uid", "");
        CustomerSetupActivity236 setup = Robolectric.buildActivity(CustomerSetupActivity236.class).setup().get();
        setup.name.setText("Sari Wulandari");
        setup.phone.setText("0812-3456-7890");
        // Controls are found by content description or by text through view().
        view(setup, "Pilih tanggal lahir", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 4 is May and the saved date reads 1994-05-17.
        date.updateDate(1994, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view(setup, "Perempuan", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        setup.next.performClick();
        idle(() -> setup.step == 2);

        view(setup, "Ubah", View.FIND_VIEWS_WITH_TEXT).performClick();
        // The picker's dialog holds its WebView as the first child of the content frame; choose
        // passes address and coordinates as JSON.
        android.webkit.WebView picker = (android.webkit.WebView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((AddressPicker.Bridge) shadowOf(picker).getJavascriptInterface("PickerNative")).action("choose",
                new JSONObject().put("address", "Jalan Braga 12, Bandung").put("lat", -6.9175).put("lon", 107.6091).toString());
        idle(() -> setup.value("address").equals("Jalan Braga 12, Bandung"));
        setup.next.performClick();
        idle(() -> setup.step == 3);
        setup.next.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

        // The same profile and address are written to both the customer record and the account
        // record.
        for (String path : new String[] {"customers/" + owner, "customerAccounts/" + authUid}) {
            JSONObject saved = (JSONObject) StandIn.read(path);
            assertEquals("Sari Wulandari", saved.getString("name"));
            // The phone typed with dashes is saved as digits only.
            assertEquals("081234567890", saved.getString("phone"));
            assertEquals("1994-05-17", saved.getString("birthDate"));
            assertEquals("female", saved.getString("gender"));
            // The home address holds the chosen address and, on a second line, the coordinates
            // with six decimals.
            assertEquals("Jalan Braga 12, Bandung\n📍 @-6.917500,107.609100", saved.getString("homeLocationAddress"));
            assertEquals("-6.9175", saved.getString("primaryAddressLat"));
            assertEquals("home", saved.getString("primaryAddressLabel"));
            assertTrue(saved.getBoolean("profileComplete"));
        }
        assertTrue(CustomerGoogleSession88.ready(app));
    }

    @Test public void logoutOnTheAccountPageReturnsToLogin() throws Exception {
        StandIn.signIn(app, true);
        CustomerGoogleActivity88 account = Robolectric.buildActivity(CustomerGoogleActivity88.class,
                new Intent(app, CustomerGoogleActivity88.class).putExtra("account", true)).setup().get();
        // Logout starts the sign-in activity without the account extra and clears the session and
        // the customer uid.
        view(account, "Keluar dari akun", View.FIND_VIEWS_WITH_TEXT).performClick();
        Intent next = started(CustomerGoogleActivity88.class);
        assertFalse(next.getBooleanExtra("account", false));
        assertFalse(CustomerGoogleSession88.signed(app));
        assertEquals("", CustomerGoogleSession88.customer(app).getString("uid", ""));
        assertTrue(Robolectric.buildActivity(CustomerGoogleActivity88.class, next).setup().get().loginScreen);
    }

    @Test public void invalidRefreshTokenShowsRecoveryDialogWhoseButtonOpensSignIn() throws Exception {
        StandIn.signIn(app, true);
        // An expiresAt of 0 marks the token as expired, so a refresh is needed, and it is made
        // with a refresh token that fails.
        CustomerGoogleSession88.session(app).edit().putLong("expiresAt", 0).putString("refreshToken", "revoked").commit();
        // The session lock holds the refresh back until the screen is up, as a phone's network would.
        synchronized (CustomerGoogleSession88.class) { Robolectric.buildActivity(MainActivity.class).setup(); }
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog recovery = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Masuk kembali ke SatSet", shadowOf(recovery).getTitle().toString());
        // The positive button leads to sign-in with the session cleared, and the new screen is the
        // login screen.
        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = started(CustomerGoogleActivity88.class);
        assertFalse(CustomerGoogleSession88.signed(app));
        assertTrue(Robolectric.buildActivity(CustomerGoogleActivity88.class, next).setup().get().loginScreen);
    }

    @Test public void sharedPlaceWaitsForSignInAndThenReachesMain() throws Exception {
        // A shared text that arrives before sign-in must survive it: the main intent started
        // afterwards carries the same action and text.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Jalan Braga https://maps.app.goo.gl/x");
        Robolectric.buildActivity(MainActivity.class, share).setup();
        Intent signIn = started(CustomerGoogleActivity88.class);
        StandIn.signIn(app, true);
        Robolectric.buildActivity(CustomerGoogleActivity88.class, signIn).setup();
        Intent main = started(MainActivity.class);
        assertEquals(Intent.ACTION_SEND, main.getAction());
        assertEquals("Jalan Braga https://maps.app.goo.gl/x", main.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void googleTokenIssuedForAnotherRequestIsRefused() throws Exception {
        CustomerGoogleActivity88 signIn = Robolectric.buildActivity(CustomerGoogleActivity88.class).setup().get();
        CredentialManager phone = signIn.manager;
        signIn.manager = new CredentialManager() {
            @Override public void getCredentialAsync(Context c, GetCredentialRequest asked, CancellationSignal cancel, Executor executor,
                    CredentialManagerCallback<GetCredentialResponse, GetCredentialException> done) {
                // The request is replaced by one with another nonce, so the token that comes back
                // does not match the nonce the screen asked for.
                GetSignInWithGoogleOption earlier = new GetSignInWithGoogleOption.Builder(CustomerGoogleActivity88.CLIENT).setNonce("an-earlier-request").build();
                phone.getCredentialAsync(c, new GetCredentialRequest.Builder().addCredentialOption(earlier).build(), cancel, executor, done);
            }
        };
        signIn.google.performClick();
        // The screen refuses the token, shows the mismatch message and enables its button again.
        idle(() -> !signIn.busy && signIn.status.getText().toString().equals("Sesi Google tidak cocok. Silakan pilih akun lagi."));
        assertFalse(CustomerGoogleSession88.signed(app));
        assertTrue(signIn.google.isEnabled());
    }

    @Test public void googleIdentityIsRefusedWhenUnverifiedOrItsAccountRecordIsAnothers() throws Exception {
        JSONObject identity = new JSONObject().put("providerId", "google.com").put("emailVerified", true).put("email", "pelanggan@satset.test")
                .put("localId", "Gcustomer1").put("idToken", "id").put("refreshToken", "refresh");
        // A verified Google identity passes; the same one with emailVerified false is refused with
        // a message.
        CustomerGooglePolicy88.validate(identity);
        assertEquals("Identitas Google belum dapat diverifikasi.", assertThrows(Exception.class,
                () -> CustomerGooglePolicy88.validate(identity.put("emailVerified", false))).getMessage());
        // customerId refuses an account record whose authUid differs from the uid signing in.
        assertEquals("Data akun tidak valid.", assertThrows(Exception.class, () -> CustomerGooglePolicy88.customerId(
                new JSONObject().put("customerUid", "owner1").put("authUid", "Gsomeone-else"), "", "Gcustomer1")).getMessage());
    }

    @Test public void onlySessionFailuresOfferSignInAndOnlyTheRefreshTokenThatFailedIsDropped() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A session message gets a "Masuk Google" button, while a failure such as a connection
        // error only gets "Tutup".
        LoginDiagnostics242.show(screen, "Silakan masuk Google untuk melanjutkan.");
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog session = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Masuk Google", session.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        session.dismiss();
        LoginDiagnostics242.show(screen, "java.net.ConnectException: Failed to connect to auth.example");
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != session);
        assertEquals("Tutup", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        android.content.SharedPreferences prefs = CustomerGoogleSession88.session(app);
        prefs.edit().putString("uid", "Gcustomer1").putString("refreshToken", "newer").commit();
        // invalidate drops the refresh token only when the reason is INVALID_REFRESH_TOKEN and the
        // token matches the stored one; the first call names an older token and the second a
        // network error, so the session stays signed in.
        SessionRecovery178.invalidate(prefs, "INVALID_REFRESH_TOKEN", "older");
        SessionRecovery178.invalidate(prefs, "java.net.ConnectException", "newer");
        assertTrue(CustomerGoogleSession88.signed(app));
    }

    @Test public void profileRulesReadThePhoneAsDigitsAndRefuseImpossibleBirthDates() throws Exception {
        // The phone "+62 812-3456-789" holds 12 digits and passes; "0812-345" holds 7, below the
        // 9–15 range.
        JSONObject profile = new JSONObject().put("name", "Sari").put("phone", "+62 812-3456-789").put("birthDate", "1994-05-17").put("gender", "female");
        assertEquals("", CustomerSetupActivity236.validProfile(profile));
        assertEquals("Isi nomor telepon 9–15 digit.", CustomerSetupActivity236.validProfile(new JSONObject(profile.toString()).put("phone", "0812-345")));
        // Refused in turn: 30 February, a year in the future and a year before 1900.
        for (String date : new String[] {"1994-02-30", "2999-01-01", "1899-12-31"})
            assertEquals(date, "Pilih tanggal lahir yang valid.", CustomerSetupActivity236.validProfile(new JSONObject(profile.toString()).put("birthDate", date)));
    }

    /** Taps "Masuk dengan Google" on a fresh sign-in screen; the account screen asks the credential stand-in itself. */
    void signInOnScreen() throws Exception {
        CustomerGoogleActivity88 signIn = Robolectric.buildActivity(CustomerGoogleActivity88.class).setup().get();
        signIn.google.performClick();
        // Waits until the screen is no longer busy and has started its next activity, which the
        // test then reads with started().
        idle(() -> !signIn.busy && shadowOf(app).peekNextStartedActivity() != null);
    }

    /** The next started activity, which must be of the given class (waiting for it). */
    Intent started(Class<? extends Activity> type) throws Exception {
        // peek leaves the intent queued and get then removes it, so each started intent is
        // returned once.
        idle(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the main looper, its clock included, until done. */
    static void idle(BooleanSupplier done) throws Exception {
        StandIn.idleUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return done.getAsBoolean(); });
    }

    static View view(Activity activity, String label, int flags) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches by text or content description depending on flags.
        activity.getWindow().getDecorView().findViewsWithText(found, label, flags);
        // Fails the test with the label as its message when no view matches, and otherwise returns
        // the first one found.
        assertFalse(label, found.isEmpty());
        return found.get(0);
    }
}
