/*
 * Holds a request code, sign-in and sign-out callbacks, and requested scopes as one value.
 */
package R

/**
 * Generated equality compares the scopes array and callbacks by reference, not by contents.
 */
data class ProviderProperty(
    val requestCode: Int,
    val onSignInComplete: (user: Any,
                           providerProfile: Map<String, String>) -> kotlin.Unit,
    val onSignInFail: (exception: Throwable) -> kotlin.Unit,
    val onSignInCancel: () -> kotlin.Unit,
    val onSignOutComplete: () -> kotlin.Unit,
    val onSignOutFail: () -> kotlin.Unit,
    val scopes: Array<String>
)
