package app.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.formatDate(localeFormat: String): String {
    return if (localeFormat == "yyyy-MM-dd'T'HH:mm:ssZ") {
        val tz = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())

        tz.format(this)
    } else {
        val tz = SimpleDateFormat(localeFormat, Locale.getDefault())

        tz.format(this)
    }
}
