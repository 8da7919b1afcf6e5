/*
 * Turns each overridden status-check outcome into a thrown exception, so whatever invokes the
 * callback receives failures as exceptions.
 */
package app.deferred

import app.async.ErrorCode
import app.async.StatusCallback
import java.util.Date

/**
 * 상태 점검 결과가 정상이 아닌 경우 예외를 던지는 콜백입니다.
 */
internal class ThrowingStatusCallback : StatusCallback() {
    @Throws(Throwable::class)
    override fun onError(cause: Throwable) {
        // Rethrows the given cause as is, without wrapping it.
        throw cause
    }

    override fun onAccountBlocked(code: String, message: String, expire: Date) {
        // The exception text includes the code and message, but not the expiry date.
        throw ErrorCode.ACCOUNT_FORBIDDEN_ACCESS.newException("Account has been blocked. : [$code] $message")
    }

    override fun onMaintenance(url: String, message: String, expire: Date) {
        throw ErrorCode.START_API_ON_MAINTENANCE.newException("App Service is on maintenance.")
    }

    override fun onTerminated(region: String) {
        throw ErrorCode.CLIENT_NOT_INITIALIZED.newException("Current version is terminated. Need to app update.")
    }
}
