package app.async

import com.alsavik.framework.core.EGException

/** Platform error codes; the server answers errors as `{"code": "<name>", "message": "..."}`. */
enum class ErrorCode {
    ACCOUNT_FORBIDDEN_ACCESS,
    ACCOUNT_NOT_EXIST,
    API_BAD_REQUEST,
    API_CHARACTER_INFO,
    API_REQUEST_FAIL,
    API_UNKNOWN_RESPONSE,
    CLIENT_CONTEXT_ERROR,
    CLIENT_INITIALIZING_FAIL,
    CLIENT_NOT_INITIALIZED,
    CLIENT_UNKNOWN_PROVIDER,
    MESSAGE_TRANSFER_EMAIL_CODE,
    SIGN_FACEBOOK_SDK,
    SIGN_FACEBOOK_SDK_EMAIL_NOT_FOUND,
    SIGN_GOOGLE_SDK,
    START_API_NOT_CALL,
    START_API_ON_MAINTENANCE,
    STORE_CANCEL,
    STORE_ERROR,
    STORE_INITIALIZING_FAIL,
    STORE_NEED_SESSION,
    STORE_SIGNATURE_MISMATCH,
    TOKEN_EMPTY;

    @JvmOverloads
    fun toException(message: String, cause: Throwable? = null) = EGException(this, message, cause)

    fun create(message: String, cause: Throwable? = null) = toException(message, cause)
    fun newException(message: String) = toException(message)
    fun fail(message: String) = toException(message)
    fun wrapException(message: String, cause: Throwable?) = toException(message, cause)
    fun toExceptionWithCause(message: String, cause: Throwable?) = toException(message, cause)
    fun failWith(message: String, vararg extras: Pair<String, String>) = EGException(this, message, null, extras.toMap())

    companion object {
        @JvmField val factory = Factory

        /** Server code (an ErrorCode name, any case) to its exception; unknown codes are request failures. */
        @JvmStatic
        fun fromResponse(code: String, message: String): EGException {
            val known = values().firstOrNull { it.name.equals(code, ignoreCase = true) }
            return known?.toException(message) ?: API_REQUEST_FAIL.toException("[$code] $message")
        }
    }

    object Factory {
        fun create(code: String, message: String) = fromResponse(code, message)
    }
}
