// Stands in for Play services auth's GoogleSignInClient (not served): the sign-in intent and revoking access.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class)
                .putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(SignInHubActivity.EXTRA_REQUEST_EMAIL, options.requestEmail);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.clear();
        return Tasks.forResult(null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.clear();
        return Tasks.forResult(null);
    }
}
