/*
 * Sends a successful ClientStatus to the matching StatusCallback method: maintenance with its url,
 * message and end time; account blocked with its code, message and end time; or normal.
 */
package app.eg

import android.util.Log
import app.async.StatusCallback
import app.log.LogTags
import com.alsavik.framework.core.ClientStatus

internal class SuccessHandler(callback: StatusCallback) : (ClientStatus) -> Unit {
    private val callback: StatusCallback

    init {
        this.callback = callback
    }

    override fun invoke(status: ClientStatus) {
        handleStatus(status)
    }

    fun handleStatus(s: ClientStatus) {
        if (s is ClientStatus.MaintenanceStatus) {
            callback.onMaintenance(s.url, s.message, s.expire)
            return
        }
        if (s is ClientStatus.BlockedStatus) {
            callback.onAccountBlocked(s.code, s.message, s.expire)
            return
        }
        // Any other ClientStatus subtype matches no branch and produces no callback.
        if (s is ClientStatus.ReadyStatus) {
            // Exceptions from onNormal are logged and dropped, unlike those from the other two
            // callbacks, and an exception without a message is not logged at all.
            try {
                callback.onNormal()
            } catch (ex: Exception) {
                if (ex.message != null) {
                    Log.e(LogTags.TAG, ex.message!!)
                }
            }
            return
        }
    }
}
