package app.notify

import android.os.Bundle

/**
 * Push 메시지로 실행된 경우 메시지의 발신자와 데이터를 받는다.
 */
interface NotificationListener {
    fun onNotification(from: String, data: Bundle)
}
