/*
 * Exposes the ride session to the page as RideNative. context660 returns
 * MuslimahCustomer660.context, and action holds back place while MuslimahCustomer660.mode is on.
 */
package id.biz.satset.delivery;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

class RideBridge extends MuslimahRideBase660 {
    final Object own;
    RideBridge(RideUI.Session own){ super(own); this.own=own; }

    @JavascriptInterface
    public String context660(){ return MuslimahCustomer660.context(own); }

    @Override
    @JavascriptInterface
    public void action(String name,String value){
        if("place".equals(name)&&MuslimahCustomer660.mode(own)){
            // Prepare runs on the main looper, and only a true result lets place reach the
            // inherited action.
            new Handler(Looper.getMainLooper()).post(()->{
                if(MuslimahCustomer660.prepare(own))original(name,value);
            });
            return;
        }
        super.action(name,value);
    }

    void original(String name,String value){ super.action(name,value); }
}
