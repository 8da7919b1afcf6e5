package app.trace

import android.content.Context

/** Crash-report settings: the trace endpoint and the device id reports carry. */
class CrashReporterFactory private constructor(val endpoint: String, val context: Context, val deviceId: String) {

    companion object {
        fun create(endpoint: String, context: Context, deviceId: String) =
                CrashReporterFactory(endpoint, context.applicationContext, deviceId)
    }
}
