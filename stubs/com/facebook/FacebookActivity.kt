// Stands in for Facebook's sign-in service behind the SDK's com.facebook.FacebookActivity: signs in the
// account the host or a test sets (signIn(...), or -Dstandin.facebook.userId/.name/.email), grants the
// requested permissions it can (no "email" without an address), issues an access token and returns it as
// the activity result; with no account set the login is cancelled. Keeps the issued tokens for /me requests.
package com.facebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FacebookActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = account
        if (user == null) {
            setResult(RESULT_CANCELED)
        } else {
            val requested = intent.getStringArrayListExtra(EXTRA_PERMISSIONS) ?: arrayListOf("public_profile")
            val (granted, denied) = requested.partition { it != "email" || user.has("email") }
            val token = UUID.randomUUID().toString().replace("-", "")
            TOKENS[token] = user
            setResult(RESULT_OK, Intent()
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_USER_ID, user.getString("id"))
                .putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + 60L * 24 * 3600 * 1000)
                .putStringArrayListExtra(EXTRA_GRANTED, ArrayList(granted))
                .putStringArrayListExtra(EXTRA_DENIED, ArrayList(denied)))
        }
        finish()
    }

    companion object {
        const val EXTRA_PERMISSIONS = "com.facebook.standin.permissions"
        const val EXTRA_TOKEN = "com.facebook.standin.token"
        const val EXTRA_USER_ID = "com.facebook.standin.user_id"
        const val EXTRA_EXPIRES = "com.facebook.standin.expires"
        const val EXTRA_GRANTED = "com.facebook.standin.granted"
        const val EXTRA_DENIED = "com.facebook.standin.denied"
        const val EXTRA_ERROR = "com.facebook.standin.error"

        private val TOKENS = ConcurrentHashMap<String, JSONObject>()

        @Volatile
        private var account: JSONObject? = System.getProperty("standin.facebook.userId")?.let {
            user(it, System.getProperty("standin.facebook.name"), System.getProperty("standin.facebook.email"))
        }

        /** The Facebook user the next login signs in; email may be null (a user without an address). */
        @JvmStatic
        fun signIn(userId: String, name: String?, email: String?) {
            account = user(userId, name, email)
        }

        /** No Facebook user: the next login is cancelled. */
        @JvmStatic
        fun signOut() {
            account = null
        }

        /** The user of an issued access token (for Graph /me), or null. */
        @JvmStatic
        fun userFor(token: String): JSONObject? = TOKENS[token]

        private fun user(userId: String, name: String?, email: String?) = JSONObject().apply {
            put("id", userId)
            if (name != null) put("name", name)
            if (email != null) put("email", email)
        }
    }
}
