package com.facebook.login

import com.facebook.AccessToken
import com.facebook.AuthenticationToken

/**
 * Initializes a new instance of the [LoginResult].
 * @param [accessToken] The access token.
 * @param [authenticationToken] The authentication token, may be null.
 * @param [recentlyGrantedPermissions] The permissions that were recently granted.
 * @param [recentlyDeniedPermissions] The permissions that were recently denied.
 */
data class LoginResult @JvmOverloads constructor(
    val accessToken: AccessToken,
    val authenticationToken: AuthenticationToken? = null,
    val recentlyGrantedPermissions: Set<String>,
    val recentlyDeniedPermissions: Set<String>
)
