package app.purchase.model

import app.device.SyncResult
import app.session.SessionManager

// Background steps of LoginManager's flows, run through TaskChain.

/** The display user (login id or e-mail) of the account already holding the identity. */
internal fun fetchUserTask(manager: LoginManager, egId: String): () -> String = {
    manager.session.fetchUser(egId)
}

/** "switch": signs in to the account bound to the provider identity. */
internal fun providerLoginTask(manager: LoginManager, identity: String, data: Map<String, Any?>,
                               provider: Provider): () -> SyncResult = {
    manager.session.login(identity, data, provider.name)
}

/** "sync": binds the provider identity to the current session's account, or reports the conflict. */
internal fun sessionLoginTask(manager: LoginManager, identity: String, data: Map<String, Any?>): () -> SyncResult = {
    SessionManager.sync(manager.session.currentSession(), data, identity, false)
}
