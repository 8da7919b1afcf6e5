/*
 * Collects device, app, user and content key-value maps, plus a type and a timestamp, and hands
 * them to a TraceEvent. Callers fill the maps through the edit lambdas and recordError before
 * calling build.
 */
package app.trace

import android.os.Build
import java.util.Date

internal class TraceBuilder {

    private val device = mutableMapOf(
        "os" to "Android",
        "version" to Build.VERSION.RELEASE,
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL
    )
    private val app = HashMap<String, String>()
    private val user = HashMap<String, String>()
    private val content = HashMap<String, String>()

    private var type = "EMPTY"
    /**
     * This is set when the builder is created, not when an error is recorded or the event is
     * built.
     */
    private var time = Date(System.currentTimeMillis())

    fun editDevice(block: (MutableMap<String, String>) -> Unit) {
        block(device)
    }

    fun editApp(block: (MutableMap<String, String>) -> Unit) {
        block(app)
    }

    fun editUser(block: (MutableMap<String, String>) -> Unit) {
        block(user)
    }

    fun recordError(tag: String, t: Throwable) {
        type = "ERROR"
        content["stack_trace"] = "$tag: ${TraceFormatter.describe(t)}"
    }

    /**
     * Passes the builder's own maps, so edits made after build also change the returned event.
     */
    fun build(): TraceEvent {
        return TraceEvent(
            type, time, device, app, user, content
        )
    }
}
