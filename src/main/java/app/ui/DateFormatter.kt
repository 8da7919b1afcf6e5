package app.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.formatDate(pattern: String): String {
    return if (pattern == "yyyy-MM-dd'T'HH:mm:ssZ") {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())

        formatter.format(this)
    } else {
        val formatter = SimpleDateFormat(pattern, Locale.getDefault())

        formatter.format(this)
    }
}
