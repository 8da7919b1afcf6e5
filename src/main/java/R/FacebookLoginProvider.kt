/*
 * Wraps the Facebook SDK login as a sign-in provider. Construction creates a CallbackManager and
 * registers a callback with the LoginManager singleton; login starts the SDK flow, and
 * handleActivityResult passes the activity result back through that manager. A READY/PROGRESS
 * state lets only one login start at a time and forwards results only while one is pending. On
 * success, the callback fetches the user's email with a Graph "me" request on a background
 * executor, then reports a social id and profile map, or a failure, to the properties callbacks on
 * the main thread.
 */
package R

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.async.BackgroundExecutor
import app.async.ErrorCode
import app.deferred.StringIds
import com.alsavik.framework.core.EGException
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONObject

class FacebookLoginProvider(context: Context, properties: ProviderProperty) : ProviderControl(context, properties) {
    private enum class LoginState {
        READY,
        PROGRESS
    }

    class FacebookLoginCallback(private val properties: ProviderProperty,
                                private val provider: FacebookLoginProvider,
                                private val context: Context) : FacebookCallback<LoginResult> {
        /**
         * executeAndWait blocks, so this runs only inside the background executor task; the Graph
         * response's JSON body is returned as-is and may be null.
         */
        private fun requestProfile(result: LoginResult): JSONObject? {
            val request = GraphRequest.newMeRequest(result.accessToken, null)
            val parameters = Bundle()
            parameters.putString("fields", "email, name, id")
            request.parameters = parameters

            val response = request.executeAndWait()
            return response.jsonObject
        }

        fun handleLoginResult(result: LoginResult) {
            val token = result.accessToken

            // An expired token ends here without calling any sign-in callback.
            if (token.isExpired) {
                return
            }

            // Run the profile request on the background executor; its outcome is handled on the main thread
            val main = Handler(Looper.getMainLooper())
            BackgroundExecutor().execute {
                try {
                    // If the response had no JSON body, this cast throws, and the generic
                    // Throwable branch below reports the failure.
                    val profile = requestProfile(result) as JSONObject

                    if (profile.has("email") == false) {
                        throw EGException(ErrorCode.SIGN_FACEBOOK_SDK_EMAIL_NOT_FOUND, "No value for email")
                    } else {
                        // The Facebook user id is prefixed before conversion, e.g. user id "123"
                        // becomes "facebook:123".
                        val socialID = provider.createSocialId("facebook:" + token.userId)
                        val profileMap = mapOf("provider" to "FACEBOOK", "email" to profile.getString("email"))

                        main.post { properties.onSignInComplete(socialID, profileMap) }
                    }
                } catch (ex: EGException) {
                    // Only the missing-email code shows a toast; every EGException is then passed
                    // to onSignInFail.
                    main.post {
                        val errorCode = ex.errorCode

                        when (errorCode) {
                            ErrorCode.SIGN_FACEBOOK_SDK_EMAIL_NOT_FOUND -> {
                                Toast.makeText(provider.getActivity(), context.getString(StringIds.facebookEmailNotFound), Toast.LENGTH_SHORT).show()
                            }
                            else -> {}
                        }
                        properties.onSignInFail.invoke(ex)
                    }
                } catch (ex: Throwable) {
                    // Catches everything else, including the failed cast of a null profile, and
                    // reports it on the main thread.
                    main.post { properties.onSignInFail.invoke(ex) }
                }
            }
        }

        override fun onSuccess(result: LoginResult) {
            handleLoginResult(result)
        }

        override fun onCancel() {
            properties.onSignInCancel.invoke()
        }

        override fun onError(error: FacebookException) {
            properties.onSignInFail.invoke(error)
        }
    }

    private var callbackManager: CallbackManager? = null
    private var permissions = arrayOf("public_profile", "email")
    private var state = LoginState.READY

    companion object { }
    init {
        callbackManager = CallbackManager.Factory.create()
        // The callback is given this provider and its properties, so SDK results reach this
        // instance's handlers.
        LoginManager.getInstance().registerCallback(this.callbackManager!!, FacebookLoginCallback(properties, this, context))
    }

    override fun login(activity: Activity) {
        // Non-empty scopes replace the defaults; with empty scopes the request asks for
        // public_profile and email.
        val permissions = if (this.properties.scopes.isEmpty()) this.permissions else this.properties.scopes
        // A call made while a login is pending is ignored.
        if (state == LoginState.READY) {
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions.toList())
            state = LoginState.PROGRESS
        }
    }

    override fun logout() {
        LoginManager.getInstance().logOut();
    }

    override fun isLoggedIn() : Boolean {
        // Checks only that a current token exists, not whether it has expired.
        return AccessToken.getCurrentAccessToken() != null
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (state == LoginState.PROGRESS) {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
            // Returns to READY after any forwarded result, whatever its request code.
            state = LoginState.READY
        }
    }
}
