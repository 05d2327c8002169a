package app.actions;

import com.google.firebase.messaging.FirebaseMessaging;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Asks Firebase Messaging for this device's push token (RefreshScheduler's requester). The merged
 * library callbacks of this class are kept in set-aside/app/actions/ServiceAdapter.library.java.
 */
public final class ServiceAdapter {
    public final int kind;

    public ServiceAdapter(int kind) {
        this.kind = kind;
    }

    // The token reaches onToken, through DispatchFunction kind 3; a failure runs onFailure. This
    // returns at once: both listeners run on the main thread later.
    public Object fetchToken(Function1 onToken, Function0 onFailure) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        final DispatchFunction tokenCallback = new DispatchFunction(3, onToken);
        firebaseMessaging.getToken()
                .addOnSuccessListener(tokenCallback::invoke)
                .addOnFailureListener(error -> onFailure.invoke());
        return kotlin.Unit.INSTANCE;
    }
}
