package R

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.purchase.model.Provider

/**
 * Sign-in through one provider SDK. Subclasses override either name of each step
 * (signIn/login, signOut/logout, isSignedIn/isLoggedIn, onActivityResult/handleActivityResult);
 * the other name hands on to it.
 */
abstract class ProviderControl(protected val context: Context, protected val property: ProviderProperty) {

    protected val properties: ProviderProperty
        get() = property

    private var activity: Activity? = null

    fun getActivity(): Activity? = activity

    fun start(activity: Activity) = signIn(activity)

    open fun signIn(activity: Activity) {
        this.activity = activity
        login(activity)
    }

    open fun login(activity: Activity) {}

    open fun signOut() = logout()

    open fun logout() {}

    open fun isSignedIn(): Boolean = isLoggedIn()

    open fun isLoggedIn(): Boolean = false

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        handleActivityResult(requestCode, resultCode, data)

    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    // Clears the provider's signed-in state so the next attempt starts anew
    fun reset() = signOut()

    // Identity of the user at the platform: "<provider>:<provider user id>"
    fun createSocialId(id: String): String = id

    fun userFor(id: String): String = createSocialId(id)

    /** Options of a control: request code, scopes and the callbacks of its outcome. */
    class ControlBuilder(val provider: Provider? = null) {
        private var code = 0
        private var scopes: Array<String> = arrayOf()
        private var onSync: (String, Map<String, Any?>) -> Unit = { _, _ -> }
        private var onError: (Throwable) -> Unit = { }
        private var onCancel: () -> Unit = { }

        fun setCode(code: Int): ControlBuilder {
            this.code = code
            return this
        }

        fun setScopes(scopes: Array<String>): ControlBuilder {
            this.scopes = scopes
            return this
        }

        fun onSync(block: (id: String, data: Map<String, Any?>) -> Unit): ControlBuilder {
            onSync = block
            return this
        }

        fun onSuccess(block: (id: String, data: Map<String, Any?>) -> Unit) = onSync(block)

        fun onError(block: (Throwable) -> Unit): ControlBuilder {
            onError = block
            return this
        }

        fun onFailure(block: (Throwable) -> Unit) = onError(block)

        fun onCancel(block: () -> Unit): ControlBuilder {
            onCancel = block
            return this
        }

        fun build() = ProviderProperty(
            requestCode = 9123 + code,
            onSignInComplete = { user, profile -> onSync(user.toString(), profile) },
            onSignInFail = { onError(it) },
            onSignInCancel = { onCancel() },
            onSignOutComplete = { },
            onSignOutFail = { },
            scopes = scopes
        )
    }

    companion object {
        fun create(context: Context, provider: Provider, block: ControlBuilder.() -> Unit): ProviderControl =
            create(context, ControlBuilder(provider).apply(block))

        fun create(context: Context, builder: ControlBuilder): ProviderControl {
            val property = builder.build()
            return when (builder.provider) {
                Provider.GOOGLE -> GoogleSignInProvider(context, property)
                Provider.FACEBOOK -> FacebookLoginProvider(context, property)
                null -> throw app.async.ErrorCode.CLIENT_UNKNOWN_PROVIDER.toException("No provider")
            }
        }

        fun createControl(context: Context, provider: Provider): ProviderControl = create(context, provider) { }
    }
}
