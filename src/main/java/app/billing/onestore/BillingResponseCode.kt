/*
 * Maps integer response codes to named constants and back; fromCode scans the constants for the
 * one holding a given integer.
 */
package app.billing.onestore

internal enum class BillingResponseCode private constructor(private val code: Int) {
    SERVICE_TIMEOUT(-3),
    FEATURE_NOT_SUPPORTED(-2),
    SERVICE_DISCONNECTED(-1),
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    RESULT_ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8);

    fun getCode(): Int {
        return this.code
    }

    companion object {
        /**
         * An integer matching no constant, such as 9, throws IllegalArgumentException instead of
         * returning null.
         */
        fun fromCode(input: Int): BillingResponseCode {
            for (code: BillingResponseCode in values()) {
                if (input == code.getCode()) {
                    return code
                }
            }

            throw IllegalArgumentException("There is no such code. : $input")
        }
    }
}
