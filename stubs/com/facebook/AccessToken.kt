// Stands in for the Facebook SDK's com.facebook.AccessToken (only the members the project uses):
// the user access token a Facebook login gives, and the current one.
package com.facebook

import java.util.Date

class AccessToken(
    val token: String,
    val userId: String,
    val permissions: Set<String>,
    val declinedPermissions: Set<String>,
    val expires: Date
) {
    val isExpired: Boolean
        get() = Date().after(expires)

    companion object {
        @Volatile
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current

        @JvmStatic
        fun setCurrentAccessToken(token: AccessToken?) {
            current = token
        }
    }
}
