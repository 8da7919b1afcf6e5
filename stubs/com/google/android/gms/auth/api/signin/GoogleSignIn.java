// Stands in for Play services auth's GoogleSignIn (not served): the client, the last signed-in account and
// the account in a sign-in result (see internal.SignInHubActivity, the sign-in service stand-in).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static volatile GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_ID);
        if (id == null) {
            int code = data == null ? SignInHubActivity.SIGN_IN_CANCELLED
                    : data.getIntExtra(SignInHubActivity.EXTRA_STATUS, SignInHubActivity.SIGN_IN_CANCELLED);
            return Tasks.forException(new ApiException(new Status(code)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(SignInHubActivity.EXTRA_EMAIL),
                data.getStringExtra(SignInHubActivity.EXTRA_NAME), data.getStringExtra(SignInHubActivity.EXTRA_AUTH_CODE));
        lastAccount = account;
        return Tasks.forResult(account);
    }

    static void clear() {
        lastAccount = null;
    }
}
