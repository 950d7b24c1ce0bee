package id.biz.satset.delivery;

import android.content.SharedPreferences;

final class ProfileReference134$Save implements FirebaseRest.Done, Runnable {
        final ProfileReference134.Session session; String name, phone; boolean ok;
        ProfileReference134$Save(ProfileReference134.Session session, String name, String phone) { this.session = session; this.name = name; this.phone = phone; }
        /**
         * Stores the result and continues on the UI thread.
         */
        @Override public void call(boolean ok, String body) { this.ok = ok; session.activity.runOnUiThread(this); }
        @Override public void run() {
            session.loading133 = false; String result = ok ? "profileSaved" : "saveError";
            // The name and phone are saved locally only after the server accepts them, even if the
            // screen has since closed.
            if (ok) { SharedPreferences.Editor e = session.prefs().edit(); e.putString("name", name); e.putString("phone", phone); e.apply(); }
            if (session.alive()) { session.emit(); session.feedback(result); }
        }
    }
