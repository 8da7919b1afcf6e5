// Stands in for Google's sign-in service behind Play services auth's SignInHubActivity (not served): signs
// in the device's Google account that the host or a test sets (signIn(...), or -Dstandin.google.account and
// -Dstandin.google.name), issues a one-time server auth code for it and returns the account as the
// activity result; with no account set the sign-in is cancelled. The Firebase Auth stand-in redeems the codes,
// and the Credential Manager stand-in signs in the same account.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.standin.server_client_id";
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.standin.request_email";
    public static final String EXTRA_ID = "com.google.android.gms.standin.id";
    public static final String EXTRA_EMAIL = "com.google.android.gms.standin.email";
    public static final String EXTRA_NAME = "com.google.android.gms.standin.name";
    public static final String EXTRA_AUTH_CODE = "com.google.android.gms.standin.auth_code";
    public static final String EXTRA_STATUS = "com.google.android.gms.standin.status";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static volatile String accountEmail = System.getProperty("standin.google.account");
    private static volatile String accountName = System.getProperty("standin.google.name");
    /** Issued server auth codes → {id, email, name, server client id}. */
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();

    /** The Google account on the device; null means none (sign-ins are cancelled). */
    public static void signIn(String email, String displayName) {
        accountEmail = email;
        accountName = displayName;
    }

    public static void signOut() {
        accountEmail = null;
        accountName = null;
    }

    public static String getAccountEmail() {
        return accountEmail;
    }

    public static String getAccountName() {
        return accountName;
    }

    /** Google account id of an e-mail address (stable). */
    public static String idOf(String email) {
        long bits = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits();
        return String.valueOf(100000000000000000L + (bits & 0xffffffffffffL));
    }

    /** Redeems a server auth code once: {id, email, name, server client id}, or null if unknown or used. */
    public static String[] redeem(String serverAuthCode) {
        return serverAuthCode == null ? null : CODES.remove(serverAuthCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = accountEmail;
        if (email == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, SIGN_IN_CANCELLED));
        } else {
            String serverClientId = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
            String code = null;
            if (serverClientId != null) {
                code = "4/" + UUID.randomUUID().toString().replace("-", "");
                CODES.put(code, new String[]{idOf(email), email, accountName, serverClientId});
            }
            Intent result = new Intent()
                    .putExtra(EXTRA_ID, idOf(email))
                    .putExtra(EXTRA_EMAIL, getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false) ? email : null)
                    .putExtra(EXTRA_NAME, accountName)
                    .putExtra(EXTRA_AUTH_CODE, code);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
