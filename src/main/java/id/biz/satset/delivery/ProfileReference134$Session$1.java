package id.biz.satset.delivery;

import android.webkit.WebView;

class ProfileReference134$Session$1 extends RecoveryClient253 {
            final ProfileReference134.Session session;

            ProfileReference134$Session$1(ProfileReference134.Session session) {
                this.session = session;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                // Blocks all navigation, so links never replace the loaded page.
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                // Ready is set here as well as by the bridge, so data reaches the page either way.
                session.ready = true;
                session.emit();
                session.refreshProfile();
                session.poll();
            }
        }
