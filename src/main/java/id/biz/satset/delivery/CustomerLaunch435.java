/*
 * Application subclass whose onCreate only runs the superclass implementation.
 */
package id.biz.satset.delivery;

import android.app.Application;

public final class CustomerLaunch435 extends Application {
 @Override public void onCreate(){ super.onCreate(); }
}
