/*
 * Maps integer store error codes to named constants and back. fromCode and its alias fromInt
 * search the constants in order; codes run 0 to 14, then a set between 1001 and 1009, then 99999.
 */
package app.billing.onestore

enum class StoreErrorCode private constructor(private val code: Int) {
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    FAIL(9),
    NEED_LOGIN(10),
    NEED_UPDATE(11),
    SECURITY_ERROR(12),
    BLOCKED_APP(13),
    NOT_SUPPORT_SANDBOX(14),
    ERROR_DATA_PARSING(1001),
    ERROR_SIGNATURE_VERIFICATION(1003),
    ERROR_UNDEFINED_CODE(1004),
    ERROR_SIGNATURE_NOT_VALIDATION(1005),
    ERROR_UPDATE_OR_INSTALL(1006),
    ERROR_SERVICE_DISCONNECTED(1007),
    ERROR_FEATURE_NOT_SUPPORTED(1008),
    ERROR_SERVICE_TIMEOUT(1009),
    EMERGENCY_ERROR(99999);

    fun getCode(): Int {
        return this.code
    }

    companion object {
        /**
         * Returns the constant whose code equals input; any other value, such as 15 or 1002,
         * throws IllegalArgumentException.
         */
        fun fromCode(input: Int): StoreErrorCode {
            for (code: StoreErrorCode in values()) {
                if (input == code.getCode()) {
                    return code
                }
            }

            throw IllegalArgumentException("There is no such code. : $input")
        }

        /**
         * Delegates to fromCode, so unknown input throws the same way.
         */
        fun fromInt(input: Int): StoreErrorCode = fromCode(input)
    }
}
