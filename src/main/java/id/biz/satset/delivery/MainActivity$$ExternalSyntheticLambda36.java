/*
 * Stateless FirebaseRest.Done that forwards its boolean and string to a static MainActivity
 * method.
 */
package id.biz.satset.delivery;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda36 implements FirebaseRest.Done {
    public final void call(boolean z, String str) {
        MainActivity._lambda$publishCustomerLocation$49(z, str);
    }
}
