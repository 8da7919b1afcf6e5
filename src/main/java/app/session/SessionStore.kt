package app.session

import app.async.MonitorContainer

/** The session store component: whether a session is open, and the session itself. */
interface SessionStore : MonitorContainer<SessionStore> {
    val isSignedIn: Boolean
    val session: Session?

    fun hasSession(): Boolean = isSignedIn

    fun getToken(): SessionToken? = session
}
