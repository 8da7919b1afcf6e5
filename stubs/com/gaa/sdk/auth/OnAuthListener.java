// Stand-in for ONE store's sign-in OnAuthListener (not served here).
package com.gaa.sdk.auth;

public interface OnAuthListener {
    void onResponse(SignInResult signInResult);
}
