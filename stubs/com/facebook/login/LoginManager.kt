// Stands in for the Facebook SDK's com.facebook.login.LoginManager: a login starts the sign-in activity
// (FacebookActivity, the stand-in of Facebook's sign-in service) for a result, which the app hands back
// through its CallbackManager; the result becomes the current AccessToken and the callback's LoginResult.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookActivity
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import java.util.Date

class LoginManager private constructor() {

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        if (callbackManager !is CallbackManagerImpl) throw FacebookException("Unexpected CallbackManager")
        callbackManager.registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) { resultCode, data ->
            onActivityResult(resultCode, data, callback)
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent(activity, FacebookActivity::class.java)
            .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, ArrayList(permissions))
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode())
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    private fun onActivityResult(resultCode: Int, data: Intent?, callback: FacebookCallback<LoginResult>): Boolean {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel()
            return true
        }
        val token = data?.getStringExtra(FacebookActivity.EXTRA_TOKEN)
        val userId = data?.getStringExtra(FacebookActivity.EXTRA_USER_ID)
        if (resultCode != Activity.RESULT_OK || token == null || userId == null) {
            callback.onError(FacebookException(data?.getStringExtra(FacebookActivity.EXTRA_ERROR) ?: "Login failed"))
            return true
        }
        val granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_GRANTED)?.toSet() ?: emptySet()
        val denied = data.getStringArrayListExtra(FacebookActivity.EXTRA_DENIED)?.toSet() ?: emptySet()
        val accessToken = AccessToken(token, userId, granted, denied,
            Date(data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0L)))
        AccessToken.setCurrentAccessToken(accessToken)
        callback.onSuccess(LoginResult(accessToken, null, granted, denied))
        return true
    }

    companion object {
        private val shared by lazy { LoginManager() }

        @JvmStatic
        fun getInstance(): LoginManager = shared
    }
}
