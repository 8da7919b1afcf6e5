// Stands in for Firebase Auth's FirebaseAuth (not served): signs in with a Play Games credential by redeeming
// its server auth code at the Play services sign-in stand-in (one use per code), keeps the current user, signs out.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!(credential instanceof PlayGamesAuthProvider.PlayGamesAuthCredential)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "Unsupported credential"));
        }
        String[] account = SignInHubActivity.redeem(((PlayGamesAuthProvider.PlayGamesAuthCredential) credential).serverAuthCode);
        if (account == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed, has expired or was already used."));
        }
        final FirebaseUser user = new FirebaseUser("pg" + account[0], account[1], account[2], PlayGamesAuthProvider.PROVIDER_ID);
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }
}
