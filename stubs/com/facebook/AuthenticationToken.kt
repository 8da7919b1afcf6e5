// Stands in for the Facebook SDK's com.facebook.AuthenticationToken (OpenID token of a login; the project
// only names the type).
package com.facebook

class AuthenticationToken(val token: String)
