package app.session

import java.io.Serializable

/** Outcome of a sign-in handed to the game's LoginCallbacks. */
sealed class AuthResult : Serializable {

    /** A completed sign-in: its kind ("LOGIN"/"SYNC"), the provider's data and the provider name. */
    class Data(val type: String, val data: Map<String, Any?>, val provider: String?) : AuthResult() {
        override fun toString(): String = "Data(type=$type, data=$data, provider=$provider)"
    }
}
