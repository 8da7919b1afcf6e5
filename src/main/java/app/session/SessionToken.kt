package app.session

/** The platform access token of a session (sent as `eg_token`). */
interface SessionToken {
    val token: String

    val value: String
        get() = token

    fun value(): String = token
}
