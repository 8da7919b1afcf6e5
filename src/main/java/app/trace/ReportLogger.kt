/*
 * A callback that logs, at info level, the message from a successful error report, under the
 * shared tag.
 */
package app.trace

import android.util.Log
import app.log.LogTags

internal object ReportLogger : (String) -> Unit {

    override fun invoke(message: String) {
        Log.i(
            LogTags.base + ".UEH",
            "A error has been reported to EG platform : $message"
        )
    }

}
