package app.session

import app.async.MonitorContainer

/** The session store component: whether a session is open, and the session itself. */
interface SessionManager2 : MonitorContainer<SessionManager2> {
    val isSignedIn: Boolean
    val session: Session?

    fun hasSession(): Boolean = isSignedIn

    fun getToken(): SessionToken? = session
}
