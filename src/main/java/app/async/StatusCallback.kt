package app.async

import android.util.Log
import app.log.LogTags
import java.util.Date

/**
 * The status listener of the SDK and the game (Java names it async.StatusListener).
 * The SDK's names hand on to the game's: onError/onFailed -> onAbnormal, onAccountBlocked -> onBlocked,
 * onUpdate -> onMaintenance, onTerminated/onRegion -> onVersion.
 */
abstract class StatusCallback {
    /**
     * 상태 점검 중에 예외가 발생한 경우 호출될 콜백입니다.
     *
     * @param cause 실패 원인이 되는 예외
     */
    open fun onError(cause: Throwable) = onAbnormal(cause)

    open fun onFailed(cause: Throwable) = onAbnormal(cause)

    open fun onAbnormal(cause: Throwable) {
        Log.i(LogTags.TAG, "Fail to check status. : ${cause.message}")
    }

    /**
     * 사용자 정지 계정의 경우 호출될 콜백입니다.
     *
     * @param code 정지 코드
     * @param message 정지 메시지
     * @param expire 정지 만료 시각
     */
    open fun onAccountBlocked(code: String, message: String, expire: Date) = onBlocked(message, code, expire)

    open fun onBlocked(message: String, code: String, expire: Date) {
        Log.i(LogTags.TAG, "Account has been blocked. : [$code] $message (expire at $expire)")
    }

    /**
     * 서버 점검상태에 있는 경우 호출될 콜백입니다.
     *
     * @param url 점검 안내 주소
     * @param message 점검 메시지
     * @param expire 점검 종료 시각
     */
    open fun onMaintenance(url: String, message: String, expire: Date) {
        Log.i(LogTags.TAG, "App Service is on maintenance. - expire time : $expire")
    }

    open fun onUpdate(url: String, message: String, expire: Date) = onMaintenance(url, message, expire)

    /**
     * 정상적인 상태인 경우 호출될 콜백입니다.
     */
    open fun onNormal() {
        Log.i(LogTags.TAG, "Context status is normal.")
    }

    /**
     * 앱의 현재 버전이 서비스하는 버전보다 낮아 업데이트가 필요한 경우 호출될 콜백입니다.
     */
    open fun onTerminated(region: String) = onVersion(region)

    open fun onRegion(region: String) = onVersion(region)

    open fun onVersion(region: String) {
        Log.i(LogTags.TAG, "Current version is terminated. Need to app update.")
    }
}
