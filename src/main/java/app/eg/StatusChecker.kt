/*
 * Decides whether the client may run. It fetches the service status for the region and locale and
 * can follow a ready status with an account check on the signed-in session token. The asynchronous
 * path builds a TaskChain: its result goes through StatusRefreshMapper, failures go to
 * ErrorHandler and results go to SuccessHandler, all reporting to one StatusCallback. BlockingApi
 * runs the account and character lookups as FutureTasks on an executor the caller supplies.
 * install must register an instance before instance is read.
 */
package app.eg

import app.async.ApiRequest
import app.async.AppPreferences
import app.async.DirectExecutor
import app.async.ErrorCode
import app.async.StatusCallback
import app.async.TaskChain
import app.session.SessionStore
import app.session.SessionToken
import com.alsavik.framework.core.ClientStatus
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.support.InstanceHolder
import java.util.Calendar
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import org.json.JSONObject

class StatusChecker private constructor(context: FrameworkApi) {
    private val context: FrameworkApi
    private val prefs: AppPreferences
    private val tokenStore: SessionStore

    val api: BlockingApi = BlockingApi()

    init {
        this.context = context
        this.prefs = context.getComponent(AppPreferences::class.java)
        this.tokenStore = context.getComponent(SessionStore::class.java)
    }

    fun getBlockStatus() = api

    fun check(callback: StatusCallback) {
        checkWithRetry(callback, true)
    }

    fun checkStatus(callback: StatusCallback) = check(callback)

    fun register(callback: StatusCallback, refresh: Boolean) = checkWithRetry(callback, refresh)

    fun checkWithRetry(callback: StatusCallback, refresh: Boolean) {
        // The language is read from the stored locale inside the task, so it is taken when the
        // task runs, not when the chain is built.
        val chain = TaskChain {
            val language = prefs.locale.language
            requestStatus(language)
        }
        // With refresh false, the mapper passes the service status through unchanged and no
        // account request is made.
        chain.andThen(StatusRefreshMapper(refresh, this))
                .catchError(ErrorHandler(callback))
                .then(SuccessHandler(callback))
    }

    private fun requestStatus(lang: String): ClientStatus {
        val request = ApiRequest.StatusRequest(context.region, lang)
        return ApiUtils.request(request, StatusParser.instance) as ClientStatus
    }

    internal fun checkAccountStatus(): ClientStatus {
        // This throws before any request is sent; in the chain the error reaches ErrorHandler,
        // while BlockingApi.isAccountError treats it as ready.
        if (!tokenStore.isSignedIn) {
            throw ErrorCode.ACCOUNT_NOT_EXIST.toException("Need to sign in to eg platform.")
        }
        val session = tokenStore.session
        val token = (session as SessionToken).token
        val request = ApiRequest.AccountRequest(token)
        val response = ApiUtils.request(request, JsonResponseParser.instance) as JSONObject
        val code = response.getString("code")
        val message = response.getString("message")
        // Only code "ok" counts as usable; any other code is read as a block that ends at
        // expired_date.
        if (code == "ok") {
            return ClientStatus.ReadyStatus
        }
        val expiredDate = response.getString("expired_date")
        var date = ApiUtils.parseDate(expiredDate)
        // When parseDate gives null, the block end is set to 30 years from now, e.g. a check made
        // in 2024 yields an end in 2054.
        if (date == null) {
            val now = Calendar.getInstance()
            now.add(Calendar.YEAR, 30)
            date = now.time
        }
        return ClientStatus.BlockedStatus(code!!, message!!, date!!)
    }

    private fun requestCharacterInfo(egId: String, lang: String): JSONObject {
        val request = ApiRequest.CharacterRequest(context.region, egId, lang)
        return ApiUtils.request(request, CharacterInfoParser.instance) as JSONObject
    }

    inner class BlockingApi internal constructor() {
        /**
         * Submits the account check to executor and waits through ApiUtils.getOrThrow; only a
         * BlockedStatus result gives true.
         */
        fun isAccountError(executor: Executor): Boolean {
            val future = FutureTask<ClientStatus> {
                try {
                    return@FutureTask this@StatusChecker.checkAccountStatus()
                } catch (ex: Exception) {
                    return@FutureTask ClientStatus.ReadyStatus
                }
            }
            executor.execute(future)
            return ApiUtils.getOrThrow(future) is ClientStatus.BlockedStatus
        }

        fun isBlockedBy(executor: Executor) = isAccountError(executor)

        /**
         * Returns the "character" field of the character info response; any exception in the task
         * is left to ApiUtils.getOrThrow.
         */
        fun getCharacter(egId: String, lang: String, executor: Executor = DirectExecutor()): String {
            val future = FutureTask<String> {
                val json = this@StatusChecker.requestCharacterInfo(egId, lang)
                return@FutureTask json.getString("character")
            }
            executor.execute(future)
            return ApiUtils.getOrThrow(future)
        }
    }

    companion object {
        private val instanceHolder: InstanceHolder = InstanceHolder()

        /**
         * Each call registers a new StatusChecker built from context in the shared holder and
         * returns that holder.
         */
        fun install(context: FrameworkApi): InstanceHolder {
            instanceHolder.register(StatusChecker(context))
            return instanceHolder
        }

        /**
         * Casts the holder's instance to StatusChecker, so install must have run before this is
         * read.
         */
        @JvmStatic
        val instance: StatusChecker
            get() = instanceHolder.getInstance() as StatusChecker

        fun instance(): StatusChecker = instance
    }
}
