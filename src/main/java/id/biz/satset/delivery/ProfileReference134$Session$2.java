package id.biz.satset.delivery;

import android.view.View;

class ProfileReference134$Session$2 implements View.OnAttachStateChangeListener {
            final ProfileReference134.Session session;

            ProfileReference134$Session$2(ProfileReference134.Session session) {
                this.session = session;
            }

            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // close() is final, so reattaching the view does not revive this session.
                session.close();
            }
        }
