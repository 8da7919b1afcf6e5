package app.session

import android.content.Context
import app.async.MainThreadNotifier
import app.async.Monitorable
import org.json.JSONObject

/** Keeps the current session (also across restarts) and tells the monitors when it opens or closes. */
class SessionProvider(val context: Context) : SessionStore {
    private val prefs = context.getSharedPreferences("com.alsavik.framework.session", Context.MODE_PRIVATE)
    private val notifier = MainThreadNotifier()

    @Volatile
    override var session: Session? = prefs.getString(KEY, null)?.let {
        try { Session.fromJson(JSONObject(it)) } catch (e: Exception) { null }
    }
        private set

    override val isSignedIn: Boolean
        get() = session != null

    fun open(session: Session) {
        this.session = session
        prefs.edit().putString(KEY, session.toJson()).apply()
        notifier.notifyObservers(session)
    }

    fun close() {
        session = null
        prefs.edit().remove(KEY).apply()
        notifier.notifyObservers(null)
    }

    override fun addObserver(monitor: Monitorable) = notifier.addObserver(monitor)

    override fun removeObserver(monitor: Monitorable) = notifier.removeObserver(monitor)

    companion object {
        private const val KEY = "eg.framework.session"
    }
}
