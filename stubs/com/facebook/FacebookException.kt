// Stands in for the Facebook SDK's com.facebook.FacebookException.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
