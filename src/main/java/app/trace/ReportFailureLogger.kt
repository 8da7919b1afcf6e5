/*
 * A callback that logs, at error level with its stack trace, a throwable from a failed error
 * report.
 */
package app.trace

import android.util.Log
import app.log.LogTags

internal object ReportFailureLogger : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        Log.e(
            LogTags.base + ".UEH",
            "Could not report a error to EG platform.",
            throwable
        )
    }

}
