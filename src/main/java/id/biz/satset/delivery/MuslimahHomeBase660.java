/*
 * Exposes page-callable action and ready calls that post to HomeReference.MAIN, forwarding
 * payloads to the session or marking it ready and emitting.
 */
package id.biz.satset.delivery;

import android.webkit.JavascriptInterface;

public class MuslimahHomeBase660{
 final HomeReference.Session session;
 MuslimahHomeBase660(HomeReference.Session session){this.session=session;}
 @JavascriptInterface public void action(String payload){HomeReference.MAIN.post(()->session.action(payload));}
 @JavascriptInterface public void ready(){HomeReference.MAIN.post(()->{session.ready=true;session.emit();});}
}
