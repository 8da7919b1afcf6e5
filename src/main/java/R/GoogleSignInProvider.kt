/*
 * Signs a user in through the Credential Manager with a Sign in with Google option, then checks
 * the returned ID token on an IO thread against the server client ID before reporting success.
 * Each step runs in a coroutine on the main dispatcher, and outcomes reach the caller only through
 * the property's callbacks. The signed-in flag lives in the companion, so every instance reads and
 * writes the same value. Sign-out clears the stored credential state and resets that flag only if
 * clearing succeeds.
 */
package R

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import app.deferred.StringIds
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import W.LogTags

class GoogleSignInProvider(
    context: Context,
    property: ProviderProperty)
    : ProviderControl(context, property) {

    companion object {
        // Sign-in state shared by all instances
        private var signedIn: Boolean = false
    }

    /**
     * Uses the main dispatcher so the callbacks, Toast and startActivity calls below run on the UI
     * thread.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.Main) }

    /**
     * Created on first use with the constructor context, not the activity passed to signIn.
     */
    private val credentialManager: CredentialManager by lazy {
        CredentialManager.create(context)
    }

    override fun signIn(activity: Activity) {
        scope.launch {
            try {
                // Random nonce: a UUID without dashes
                val signInWithGoogleOption =
                    GetSignInWithGoogleOption.Builder(
                        activity.getString(StringIds.serverClientId))
                        .setNonce(UUID.randomUUID().toString()
                                .replace("-",
                                         "")).build()
                val request =
                    GetCredentialRequest
                        .Builder()
                        .addCredentialOption(signInWithGoogleOption)
                        .build()
                // Suspends until the user picks an account or dismisses the sheet. Dismissal
                // arrives as the cancellation exception caught below.
                val result = credentialManager
                    .getCredential(activity, request)
                handleCredential(result)
            } catch (e: GetCredentialCancellationException) {
                // Reported through its own callback, so callers can tell a user dismissal apart
                // from a failure.
                property.onSignInCancel()
                signedIn = false
            } catch (e: GetCredentialProviderConfigurationException) {
                // The failure is reported first. The user is then sent to the store listing for
                // the Play services package.
                property.onSignInFail(e)
                signedIn = false
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=" +
                                                "com.google.android.gms")
                intent.setPackage("com.android.vending")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    activity.startActivity(intent)
                } catch (notFound: ActivityNotFoundException) {
                    // No Play Store app: open the store page instead
                    val uri =
                        Uri.parse("http://play.google" +
                                          ".com/store/apps/details?id=" +
                                          "com.google.android.gms")
                    // Runs only when no app handles the market URI with the store package set. It
                    // starts from the constructor context, so NEW_TASK is needed if that context
                    // is not an activity.
                    val intent2 = Intent(Intent.ACTION_VIEW, uri)
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent2)
                }
                // Shown whichever of the two store routes was taken, as long as neither threw.
                Toast.makeText(context,
                               context.getString(StringIds.playServicesRequired),
                               Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Catches any other error from building the request, fetching the credential or
                // handling it.
                property.onSignInFail(e)
                signedIn = false
            }
        }
    }

    override fun signOut() {
        scope.launch {
            try {
                // The flag is cleared only after this succeeds. If clearing fails, isSignedIn
                // stays true and onSignOutFail is called.
                credentialManager
                    .clearCredentialState(ClearCredentialStateRequest())
                signedIn = false
            } catch (e: Exception) {
                property.onSignOutFail()
                Log.e(LogTags.TAG, "Could not clear the credential state", e)
            }
        }
    }

    /**
     * Sign-in finishes asynchronously, so right after signIn returns this still gives the previous
     * value.
     */
    override fun isSignedIn(): Boolean = signedIn

    /**
     * Credential Manager returns its result from the suspending call, not through an activity
     * result.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?) {
        // Not used
    }

    /**
     * Two guards come first: the credential must be a CustomCredential, and its type must be the
     * Google ID token type. Each guard reports failure and returns without touching the network.
     */
    suspend fun handleCredential(result: GetCredentialResponse) {
        val credential = result.credential
        if (credential !is CustomCredential) {
            property.onSignInFail(Exception("Unexpected type of credential"))
            signedIn = false
            Log.e(LogTags.TAG, "Unexpected type of credential")
            return
        }
        if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL != credential.type) {
            property.onSignInFail(Exception("Unexpected type of credential"))
            signedIn = false
            Log.e(LogTags.TAG, "Unexpected type of credential")
            return
        }
        try {
            val googleIdTokenCredential =
                GoogleIdTokenCredential.createFrom(credential.data)
            val httpTransport = NetHttpTransport()
            val jsonFactory = GsonFactory.getDefaultInstance()
            val idToken = googleIdTokenCredential.idToken
            // The audience is the same server client ID used in the request, so a token issued for
            // any other client is rejected.
            val verifier = GoogleIdTokenVerifier.Builder(httpTransport,
                                                         jsonFactory)
                .setAudience(listOf(context.getString(
                        StringIds.serverClientId)))
                .build()
            // Verify the ID token off the calling dispatcher
            val googleIdToken = withContext(
                Dispatchers.IO) { verifier.verify(idToken) }
            // If verification fails, the verifier gives null, and reading payload then throws into
            // the catch below. The subject is the stable Google account ID, prefixed with
            // "google:" before it is passed to userFor.
            val googleUserId = googleIdToken.payload.subject
            val email = googleIdTokenCredential.id
            property.onSignInComplete(
                userFor("google:$googleUserId"),
                hashMapOf(
                    "provider" to "GOOGLE",
                    "email" to email
                ),
            )
            // Set only after onSignInComplete returns normally.
            signedIn = true
        } catch (e: Exception) {
            property.onSignInFail(e)
            signedIn = false
            Log.e(LogTags.TAG, "Received an invalid google id token response", e)
        }
    }

}
