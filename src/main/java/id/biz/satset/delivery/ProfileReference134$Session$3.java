package id.biz.satset.delivery;

import android.text.Editable;
import android.text.TextWatcher;

import org.json.JSONObject;

class ProfileReference134$Session$3 implements TextWatcher {
            final ProfileReference134.Session session;

            ProfileReference134$Session$3(ProfileReference134.Session session) {
                this.session = session;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Changes made before the page is ready are dropped, not queued. The text is
                // passed through JSONObject.quote, so it arrives as a valid JavaScript string
                // literal.
                if (session.ready && session.alive()) {
                    session.web.evaluateJavascript("HomeApp.setLocation(" + JSONObject.quote(s.toString()) + ")", null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }
