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
import N.StringIds
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import java.util.UUID
import kotlinx.coroutines.O_2
import W.LogTags
import y.Q_2
import y.S_2
import y.T_2
import y.a_2
import y.k_2

class GoogleSignInProvider(
    context: Context,
    property: ProviderProperty)
    : ProviderControl(context, property) {

    companion object {
        // Sign-in state shared by all instances
        private var signedIn: Boolean = false
    }

    private val scope by lazy { kotlinx.coroutines.D_2.a(O_2.c()) }

    private val credentialManager: k_2 by lazy {
        k_2.a.a(context)
    }

    override fun signIn(activity: Activity) {
        kotlinx.coroutines.f_2.b(scope) {
            try {
                // Random nonce: a UUID without dashes
                val signInWithGoogleOption =
                    GetSignInWithGoogleOption.Builder(
                        activity.getString(StringIds.serverClientId))
                        .b(UUID.randomUUID().toString()
                                .replace("-",
                                         "")).a()
                val request =
                    S_2
                        .a_2()
                        .a(signInWithGoogleOption)
                        .b()
                val result = credentialManager
                    .b(activity, request)
                handleCredential(result)
            } catch (e: GetCredentialCancellationException) {
                property.onSignInCancel()
                signedIn = false
            } catch (e: GetCredentialProviderConfigurationException) {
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
                    val intent2 = Intent(Intent.ACTION_VIEW, uri)
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent2)
                }
                Toast.makeText(context,
                               context.getString(StringIds.playServicesRequired),
                               Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                property.onSignInFail(e)
                signedIn = false
            }
        }
    }

    override fun signOut() {
        kotlinx.coroutines.f_2.b(scope) {
            credentialManager
                .a(a_2())
            signedIn = false
        }
    }

    override fun isSignedIn(): Boolean = signedIn

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?) {
        // Not used
    }

    suspend fun handleCredential(result: T_2) {
        val credential = result.a()
        if (credential !is Q_2) {
            property.onSignInFail(Exception("Unexpected type of credential"))
            signedIn = false
            Log.e(LogTags.TAG, "Unexpected type of credential")
            return
        }
        if ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL" != credential.b()) {
            property.onSignInFail(Exception("Unexpected type of credential"))
            signedIn = false
            Log.e(LogTags.TAG, "Unexpected type of credential")
            return
        }
        try {
            val googleIdTokenCredential =
                GoogleIdTokenCredential.k.a(credential.a())
            val httpTransport = NetHttpTransport()
            val jsonFactory = GsonFactory.getDefaultInstance()
            val idToken = googleIdTokenCredential.d()
            val verifier = GoogleIdTokenVerifier.Builder(httpTransport,
                                                         jsonFactory)
                .setAudience(listOf(context.getString(
                        StringIds.serverClientId)))
                .build()
            // Verify the ID token off the calling dispatcher
            val googleIdToken = kotlinx.coroutines.f_2.c(
                O_2.b()) { verifier.verify(idToken) }
            val googleUserId = googleIdToken.payload.subject
            val email = googleIdTokenCredential.c()
            property.onSignInComplete(
                userFor("google:$googleUserId"),
                hashMapOf(
                    "provider" to "GOOGLE",
                    "email" to email
                ),
            )
            signedIn = true
        } catch (e: Exception) {
            property.onSignInFail(e)
            signedIn = false
            Log.e(LogTags.TAG, "Received an invalid google id token response", e)
        }
    }

}
