package id.biz.satset.delivery;

import android.text.Editable;
import android.text.TextWatcher;

import org.json.JSONObject;

class HomeReference$Session$3 implements TextWatcher {
    final HomeReference.Session session;
    HomeReference$Session$3(HomeReference.Session session) { this.session = session; }
    @Override public void beforeTextChanged(CharSequence x, int st, int c, int after) {}
    @Override public void onTextChanged(CharSequence x, int st, int b, int c) {
        // Sends a location change to the page only if LocationMenu136.changed accepts it and the
        // page has loaded. quote() escapes the text as a JavaScript string.
        if (LocationMenu136.changed(session, x.toString()) && session.ready && session.alive()) session.web.evaluateJavascript("HomeApp.setLocation(" + JSONObject.quote(x.toString()) + ")", null);
    }
    @Override public void afterTextChanged(Editable x) {}
}
