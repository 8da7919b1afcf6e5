/*
 * Formats dates as offset timestamps in a named time zone and renders a throwable as text with its
 * stack frames and chained causes.
 */
package app.trace

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object TraceFormatter {

    fun formatDate(date: Date, zoneId: String): String {
        // An unknown id makes getTimeZone fall back to GMT rather than fail.
        val timezone = TimeZone.getTimeZone(zoneId)
        return date.toTimeZoneString(timezone)
    }

    private fun Date.toTimeZoneString(timeZone: TimeZone): String {
        // A new formatter is made on each call, because SimpleDateFormat instances are not
        // thread-safe to share.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        simpleDateFormat.timeZone = timeZone
        return simpleDateFormat.format(this)
    }

    fun describe(e: Throwable): String {
        val builder = StringBuilder("$e\n")
        appendStackTrace(e, builder)
        return builder.toString()
    }

    private fun appendStackTrace(t: Throwable, builder: StringBuilder) {
        t.stackTrace.forEach { builder.append("  at $it\n") }
        // Recurses down the cause chain, adding a Caused by line and then that cause's frames.
        t.cause?.let {
            builder.append("Caused by : $it\n")
            appendStackTrace(it, builder)
        }
    }
}
