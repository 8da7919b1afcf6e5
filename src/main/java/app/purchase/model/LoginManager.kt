/*
 * Connects social sign-in buttons and provider controls to a login flow that either logs in by
 * provider directly or matches the provider identity against the current session. Factory.create
 * builds the options from a Builder, and init registers one control per provider and a click
 * listener per button. signIn must run before any result arrives, because it creates the LoginFlow
 * that both the controls' onSync callback and onActivityResult call. In sync mode, a SyncFailure
 * goes to the handler's onMismatch, which shows a confirmation dialog and drives a SyncTask that
 * runs the session sync on a background executor.
 */
package app.purchase.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import app.async.BackgroundExecutor
import app.async.ErrorCode
import app.async.TaskChain
import R.ProviderControl
import app.deferred.SdkFacade
import app.deferred.StringIds
import app.eg.StatusChecker
import app.device.SyncResult
import app.session.AuthResult
import app.session.SessionManager
import app.ui.ProgressDialogFragment
import app.ui.AccountSyncDialog
import app.ui.SyncArgs
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.ui.activities.EgSignInActivity
import com.alsavik.framework.ui.buttons.SignButton
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

class LoginManager private constructor(context: Context, internal val session: SessionManager,
                                       private val statusChecker: StatusChecker, private val locale: Locale,
                                       private val options: LoginOptions, private val buttons: Set<SignButton>) {

    companion object Factory {
        /**
         * Aliases that LoginFlow.start compares options.mode against when choosing the login path.
         */
        val switchMode = SyncMode.SWITCH
        val syncMode = SyncMode.SYNC

        @JvmStatic
        fun create(context: Context, option: LoginManager.Builder): LoginManager {
            val sdk = SdkFacade.getInstance(context)
            // A non-empty set is the builder's own set, but buttons get their listeners only once,
            // in init, so buttons added after create stay unwired.
            val set = if (option.buttons.isNotEmpty()) option.buttons else emptySet()
            // build() copies the callbacks and mode set at this moment into the options this
            // manager keeps.
            return LoginManager(context, sdk.authSession, sdk.statusChecker, sdk.locale, option.build(), set)
        }
    }

    private val frameworkCore = FrameworkApi.factory.create(context)
    private val controls = HashMap<Provider, ProviderControl>()
    /**
     * Assigned by signIn; an onSync callback or a matching onActivityResult that arrives before
     * any signIn throws UninitializedPropertyAccessException.
     */
    private lateinit var syncProcess: LoginFlow

    // Request code of the sign-in activity, offset by the mode's code
    private val signInRequestCode: Int get() {
        // For example, SWITCH gives 9123 + 0xAA (170) = 9293, and SYNC gives 9123 + 0xBB (187) =
        // 9310.
        return 9123 + options.mode.code
    }

    init {
        val providers = arrayOf(Provider.GOOGLE, Provider.FACEBOOK)
        for (provider in providers) {
            // Each control carries the mode code, and onSync goes to whichever LoginFlow the
            // latest signIn created.
            controls[provider] = frameworkCore.createProviderControl(provider) {
                setCode(options.mode.code)
                onSync { id, data -> syncProcess.start(provider, id, data) }
                onCancel { options.onCancel() }
                onError { options.onError(it) }
            }
        }
        for (button in buttons) {
            // The cast throws ClassCastException if the clicked view's context is not an Activity.
            button.setOnClickListener { view ->
                signIn(button.provider, view.context as Activity)
            }
        }
    }

    enum class SyncMode(val code: Int) {
        SWITCH(0xAA),
        SYNC(0xBB)
    }

    class Builder {
        /**
         * When this stays null, each LoginFlow falls back to a SyncProgressHandler.
         */
        private var pendingHandler: SyncHandler? = null
        private var onSuccess: (AuthResult.Data) -> Unit = { }
        private var onFailure: (Throwable) -> Unit = { }
        private var onCancel: () -> Unit = { }
        private val enabledButtons = HashSet<SignButton>()
        private var mode = SyncMode.SYNC

        fun build() = LoginOptions(onSuccess, onFailure, onCancel, mode, enabledButtons, pendingHandler)
        fun setHandler(h: SyncHandler): Builder {
            this.pendingHandler = h
            return this
        }

        fun setMode(mode: String): Builder {
            // Matching ignores case, so "sync" or "Switch" work, while an unknown name makes
            // valueOf throw IllegalArgumentException.
            this.mode = SyncMode.valueOf(mode.uppercase(Locale.ROOT))
            return this
        }

        fun setCallbacks(h: LoginCallbacks): Builder {
            // Replaces all three no-op defaults at once.
            onSuccess = { h.onSuccess(it) }
            onFailure = { h.onError(it) }
            onCancel = { h.onCancel() }
            return this
        }

        /**
         * Exposes the mutable set, so callers add buttons here before calling create.
         */
        val buttons get() = enabledButtons
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Every control sees every result, whatever its request code, before this manager checks
        // for its own sign-in activity.
        for (control in controls.values) control.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == signInRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A null intent fails here, and the catch below reports it through onError.
                    val result = EgSignInActivity.parseResult(intent!!)
                    syncProcess.start(result.provider, result.identity, result.data)
                } catch (e: Throwable) {
                    options.onError(e)
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Result codes other than OK and CANCELED are ignored.
                options.onCancel()
            }
        }
    }

    fun signIn(provider: Provider, activity: Activity) {
        // Replaced on every call, even when the lookup below throws, so the newest activity hosts
        // the progress dialog.
        syncProcess = LoginFlow(activity)
        // Only GOOGLE and FACEBOOK get controls in init.
        val control = controls[provider] ?: throw ErrorCode.CLIENT_UNKNOWN_PROVIDER.create("Not registered provider")
        control.start(activity)
    }

    inner class SyncProgressHandler(private val activity: Activity): SyncHandler() {
        private val dialog = ProgressDialogFragment.newInstance(StringIds.progressMessage)
        override fun onMismatch(mismatch: Mismatch, next: SyncJob) {
            // Looks up the user behind the conflicting id before asking for confirmation, and any
            // failure goes to next.onError, which resets the provider control.
            createTask(mismatch.conflictId).then { user ->
                showSyncDialog(mismatch.conflictId, user as String, mismatch.data, next)
            }.catchError {
                next.onError(it)
            }
        }

        override fun dismiss() {
            dialog.dismiss()
        }

        override fun show() {
            dialog.show(activity.fragmentManager, "SyncProgressScreen")
        }

        private fun createTask(conflictId: String) = TaskChain(fetchUserTask(this@LoginManager, conflictId))

        private fun showSyncDialog(conflictId: String, user: String, data: Map<String, Any?>, next: SyncJob) {
            AccountSyncDialog.create(SyncArgs.SyncArgsBuilder().apply {
                setEgId(conflictId)
                setUser(user)
                // The data map must hold a String under "provider", or this cast throws.
                setProvider(data["provider"] as String)
                setData(data)
                setOnConfirm {
                    // runSync blocks this callback until the sync finishes, and a failed sync is
                    // rethrown as its cause so the dialog sees an exception.
                    val result = next.runSync()
                    if (result is SyncResult.Failure) {
                        throw result.cause!!
                    }
                }
                setOnCancel {
                    next.stop()
                }
                setOnComplete {
                    // onSuccess reports according to the result that runSync stored.
                    next.onSuccess()
                }
            }.build()).show(activity.fragmentManager, AccountSyncDialog::class.java.name)
        }
    }

    inner class LoginFlow(callingActivity: Activity) {
        /**
         * Uses a progress dialog when the options carry no listener.
         */
        private val handler = options.listener ?: SyncProgressHandler(callingActivity)
        fun start(provider: Provider, identity: String, data: Map<String, Any?>) {
            // SWITCH logs in through the provider task, SYNC through the session task, and any
            // other mode does nothing.
            if (options.mode == switchMode) loginWithProvider(provider, identity, data)
            else if (options.mode == syncMode) loginWithSession(provider, identity, data)
        }

        private fun loginWithProvider(provider: Provider, identity: String, data: Map<String, Any?>) {
            handler.show()
            TaskChain(providerLoginTask(this@LoginManager, identity, data, provider))
                .then { res ->
                    handler.dismiss()
                    // Only SyncComplete reaches the success callback; any other result just closes
                    // the progress UI.
                    if (res is SyncResult.SyncComplete) options.onComplete(AuthResult.Data("LOGIN", res.data, provider.name))
                }.catchError { t ->
                    handler.dismiss()
                    Log.e("LOGIN", t.message, t)
                    // Resets the provider's control before the error is reported.
                    controls[provider]?.reset()
                    options.onError(t)
                }
        }

        private fun loginWithSession(provider: Provider, identity: String, data: Map<String, Any?>) {
            handler.show()
            TaskChain(sessionLoginTask(this@LoginManager, identity, data))
                .then { res ->
                    handler.dismiss()
                    // A SyncFailure signals a conflicting account, so egId and principal go on to
                    // the mismatch handling, with the email possibly null.
                    when (res) {
                        is SyncResult.SyncComplete -> {
                            options.onComplete(AuthResult.Data("LOGIN", res.data, provider.name))
                        }

                        is SyncResult.SyncFailure ->
                            handler.onMismatch(Mismatch(res.egId, data["email"] as String?, data),
                                SyncTask(provider, res.principal, data))
                        else -> { }
                    }
                }.catchError { t ->
                    handler.dismiss()
                    Log.e("LOGIN", t.message, t)
                    controls[provider]?.reset()
                    options.onError(t)
                }
        }
    }

    private inner class SyncTask(private val provider: Provider, private val principal: String,
                                 private val data: Map<String, Any?>): SyncJob {
        /**
         * Set only by runSync, so onSuccess does nothing if it is called before runSync has run.
         */
        private var result: SyncResult? = null
        override fun onSuccess() = when (result) {
            is SyncResult.SyncComplete ->
                options.onComplete(AuthResult.Data("SYNC", (result!! as SyncResult.SyncComplete).data, provider.name))
            is SyncResult.Failure -> {
                controls[provider]?.reset()
                options.onError((result!! as SyncResult.Failure).cause!!)
            }
            else -> { }
        }

        override fun onError(t: Throwable) {
            controls[provider]?.reset()
            options.onError(t)
        }

        // Runs the session sync on a background executor and waits for its result
        override fun runSync(): SyncResult {
            return try {
                val futureTask = FutureTask { syncSession() }
                // A new executor runs each sync, and get() blocks until it finishes.
                BackgroundExecutor().execute(futureTask)
                futureTask.get().apply {
                    result = this
                }
            } catch (e: ExecutionException) {
                // ExecutionException wraps whatever syncSession threw, and that cause is kept in a
                // Failure, which onSuccess later reports.
                SyncResult.Failure("unknown", e.message!!, e.cause).apply { result = this }
            }
        }

        override fun stop() {
            controls[provider]?.reset()
            options.onCancel()
        }

        /**
         * Syncs the current session with the provider data and principal that this task was given.
         */
        private fun syncSession(): SyncResult = SessionManager.sync(session.currentSession(), data, principal, true)
    }
}
