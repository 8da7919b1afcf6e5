package app.session

import android.content.Context
import android.util.Log
import app.async.ApiRequest
import app.async.ErrorCode
import app.async.Monitorable
import app.async.TaskChain
import app.device.DeviceId
import app.device.SyncResult
import app.device.requestJson
import com.alsavik.framework.core.ConfigLoader
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.support.InstanceHolder
import java.util.Date

/**
 * Platform sign-in: guest, provider and session (sync) logins, profile, sign out and revoke.
 * The session itself is kept by the [SessionProvider] component.
 */
class SessionManager private constructor(private val platform: FrameworkApi, private val store: SessionProvider) {

    companion object {
        private val holder = InstanceHolder()

        fun install(client: FrameworkApi) {
            holder.register(SessionManager(client, client.getComponent(SessionStore::class.java) as SessionProvider))
        }

        @JvmStatic
        fun instance(): SessionManager = holder.getInstance() as SessionManager

        // Binds the provider identity to the session's account (blocking); force signs in to the account
        // that already holds the identity
        @JvmStatic
        fun sync(session: Session, data: Map<String, Any?>, principal: String, force: Boolean): SyncResult =
            instance().syncSession(session, data, principal, force)
    }

    val isLoggedIn: Boolean
        get() = store.isSignedIn

    val token: SessionToken?
        get() = store.session

    val profile: Profile?
        get() = store.session

    fun currentSession(): Session = store.session ?: throw ErrorCode.TOKEN_EMPTY.toException("Need to open session..")

    fun addListener(monitor: Monitorable) = store.addObserver(monitor)

    fun removeListener(monitor: Monitorable) = store.removeObserver(monitor)

    /** Signs in with the configured guest identity; yields the EG id. */
    fun guestLogin(): TaskChain = TaskChain {
        open(requestJson(ApiRequest.GuestLogin(platform.deviceId, guestIdentity(store.context)))).egId
    }

    /** Reloads the profile of the stored session; yields the EG id. */
    fun getProfileLoader(): TaskChain = TaskChain {
        val session = currentSession()
        open(Session.fromJson(requestJson(ApiRequest.ProfileRequest(session.token)), session.token)).egId
    }

    /** Ends the session on the server and here; yields Unit. */
    fun signOut(): TaskChain = TaskChain {
        val session = store.session
        try {
            if (session != null) requestJson(ApiRequest.SignOutRequest(session.token))
        } finally {
            if (store.session === session) store.close()
        }
        Unit
    }

    /** Deletes the account on the server, then closes the session on the main thread (the game reads it there). */
    fun revoke(): TaskChain = TaskChain {
        val session = currentSession()
        requestJson(ApiRequest.RevokeRequest(session.token))
        session
    }.then { if (store.session === it) store.close() }.catchError { Log.w("SessionManager", "Revoke failed: ${it.message}", it) }

    /** Signs in to the account bound to the provider identity (a new one if none is); blocking. */
    fun login(identity: String, data: Map<String, Any?>, provider: String): SyncResult {
        val previous = store.session
        val session = open(requestJson(ApiRequest.ProviderLogin(platform.deviceId, identity, provider,
            data["email"] as String?, previous?.token)))
        return SyncResult.SyncComplete(session.egId, previous?.egId ?: "", session.egId, data, Date())
    }

    /** The display name (login id or e-mail) of another account; blocking. */
    fun fetchUser(egId: String): String {
        val json = requestJson(ApiRequest.UserRequest(currentSession().token, egId))
        return json.getString("user")
    }

    private fun syncSession(session: Session, data: Map<String, Any?>, principal: String, force: Boolean): SyncResult {
        val json = requestJson(ApiRequest.SessionLogin(session.token, principal, data["provider"] as String?,
            data["email"] as String?, force))
        return when (json.getString("result")) {
            "complete" -> {
                val opened = open(json)
                SyncResult.SyncComplete(opened.egId, json.getString("from"), json.getString("to"), data, Date())
            }
            "conflict" -> SyncResult.SyncFailure(json.getString("eg_id"), principal, json.optString("message"))
            else -> SyncResult.Failure(json.getString("result"), json.optString("message"), null)
        }
    }

    private fun open(json: org.json.JSONObject): Session = open(Session.fromJson(json))

    private fun open(session: Session): Session {
        store.open(session)
        return session
    }

    // Account.Guest.Identity of the configuration: INSTANT, APP (default) or DEVICE
    private fun guestIdentity(context: Context): String {
        val type = ConfigLoader(context).loadConfig().core.guest.identityGenerator
        val generator = try {
            type.getConstructor(String::class.java, Context::class.java).newInstance(platform.deviceId, context)
        } catch (e: NoSuchMethodException) {
            type.getConstructor(String::class.java).newInstance(platform.deviceId)
        }
        return (generator as DeviceId).getHash().trim()
    }
}
