// Stands in for credentials-play-services-auth's CredentialProviderPlayServicesImpl, i.e. Google's sign-in
// service as androidx.credentials reaches it through Play services (not served). For a Sign in with Google /
// Google ID option it signs in the device's Google account that the host or a test sets (the Play services
// stand-in's SignInHubActivity.signIn, or -Dstandin.google.account): the ID token (RS256 JWT, audience = the
// option's server client id, with its nonce) is issued by the stand-in server at oauth2.googleapis.com/token,
// signed with the key whose certificate it publishes at www.googleapis.com/oauth2/v1/certs. No account → no
// credential.
package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

    private final Context context;

    public CredentialProviderPlayServicesImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String audience = null;
        String nonce = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                audience = ((GetSignInWithGoogleOption) option).getServerClientId();
                nonce = ((GetSignInWithGoogleOption) option).getNonce();
                break;
            } else if (option instanceof GetGoogleIdOption) {
                audience = ((GetGoogleIdOption) option).getServerClientId();
                nonce = ((GetGoogleIdOption) option).getNonce();
                break;
            }
        }
        String email = SignInHubActivity.getAccountEmail();
        if (audience == null || email == null) {
            String message = audience == null ? "No Google credential option requested" : "No Google account on the device";
            executor.execute(() -> callback.onError(new NoCredentialException(message)));
            return;
        }
        final String clientId = audience;
        final String requestNonce = nonce;
        final String name = SignInHubActivity.getAccountName();
        new Thread(() -> {
            try {
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(email)
                        .setIdToken(issueIdToken(email, name, clientId, requestNonce))
                        .setDisplayName(name)
                        .build();
                GetCredentialResponse response = new GetCredentialResponse(credential);
                executor.execute(() -> callback.onResult(response));
            } catch (Exception e) {
                executor.execute(() -> callback.onError(new GetCredentialUnknownException(String.valueOf(e))));
            }
        }, "CredentialProviderStandIn").start();
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not supported by the stand-in")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    private static String issueIdToken(String email, String name, String audience, String nonce) throws Exception {
        StringBuilder form = new StringBuilder()
                .append("email=").append(URLEncoder.encode(email, "UTF-8"))
                .append("&audience=").append(URLEncoder.encode(audience, "UTF-8"));
        if (nonce != null) form.append("&nonce=").append(URLEncoder.encode(nonce, "UTF-8"));
        if (name != null) form.append("&name=").append(URLEncoder.encode(name, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) in.transferTo(body);
        }
        String text = body.toString("UTF-8");
        if (status != 200) throw new IllegalStateException("Token issuer answered " + status + ": " + text);
        return new JSONObject(text).getString("id_token");
    }
}
