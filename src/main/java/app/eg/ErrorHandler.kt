/*
 * Reports any failure from the status chain to StatusCallback.onError after logging it.
 * EGException is passed on as it is, and any other throwable is wrapped first.
 */
package app.eg

import android.util.Log
import app.async.ErrorCode
import app.async.StatusCallback
import app.log.LogTags
import com.alsavik.framework.core.EGException

internal class ErrorHandler(callback: StatusCallback) : (Throwable) -> Unit {
    private val callback: StatusCallback

    init {
        this.callback = callback
    }

    override fun invoke(throwable: Throwable) {
        Log.e(LogTags.TAG, throwable.message, throwable)
        if (throwable is EGException) {
            callback.onError(throwable)
        } else {
            // Non-EGException errors become API_REQUEST_FAIL, with the message (or an empty string
            // when it is null) and the original throwable passed along.
            callback.onError(ErrorCode.API_REQUEST_FAIL.toException(throwable.message ?: "", throwable))
        }
    }
}
