package app.purchase.model

import app.session.AuthResult

/** The game's callbacks for a sign-in started by [LoginManager]. */
interface LoginCallbacks {
    fun onSuccess(data: AuthResult.Data)

    fun onError(t: Throwable)

    fun onCancel()
}
