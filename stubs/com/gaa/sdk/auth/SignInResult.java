// Stand-in for ONE store's SignInResult (not served here).
package com.gaa.sdk.auth;

public final class SignInResult {
    private final boolean successful;
    private final String message;

    SignInResult(boolean successful, String message) {
        this.successful = successful;
        this.message = message;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }
}
