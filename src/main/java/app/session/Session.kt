package app.session

import org.json.JSONObject
import java.io.Serializable

/** An open platform session: the account's profile together with its access token. */
class Session(
    override val egId: String,
    override val token: String,
    override val principal: String,
    override val provider: String?,
    override val loginId: String?,
    val email: String?
) : Profile, SessionToken, Serializable {

    fun toJson(): String = JSONObject()
        .put("eg_id", egId)
        .put("token", token)
        .put("principal", principal)
        .put("provider", provider ?: JSONObject.NULL)
        .put("login_id", loginId ?: JSONObject.NULL)
        .put("email", email ?: JSONObject.NULL)
        .toString()

    override fun toString(): String = "Session(egId=$egId, principal=$principal, provider=$provider, loginId=$loginId)"

    companion object {
        // Reads a session from the server's answer (or the stored copy); the token may come separately
        fun fromJson(json: JSONObject, token: String = json.getString("token")): Session = Session(
            json.getString("eg_id"),
            token,
            json.optString("principal"),
            json.nullable("provider"),
            json.nullable("login_id"),
            json.nullable("email")
        )

        private fun JSONObject.nullable(key: String): String? = if (isNull(key)) null else getString(key)
    }
}
