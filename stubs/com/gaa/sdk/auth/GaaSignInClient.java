// Stand-in for ONE store's sign-in client (com.gaa.sdk.auth, not served here). Whether the device's ONE store
// app is signed in is plain state the host or a test sets (setSignedIn); the sign-in flow answers on the main
// looper, successful only when it is signed in (the user otherwise leaves the flow).
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GaaSignInClient {
    private static volatile boolean signedIn;

    /** Host / test: the ONE store app's sign-in state. */
    public static void setSignedIn(boolean value) {
        signedIn = value;
    }

    public static boolean isSignedIn() {
        return signedIn;
    }

    private final Context context;

    private GaaSignInClient(Context context) {
        this.context = context;
    }

    public static GaaSignInClient getClient(Context context) {
        return new GaaSignInClient(context);
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        boolean ok = signedIn;
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onResponse(new SignInResult(ok, ok ? "" : "User canceled the ONE store sign-in.")));
    }
}
