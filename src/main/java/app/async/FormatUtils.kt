/*
 * Formats dates with SimpleDateFormat patterns, reusing one shared formatter for the ISO pattern,
 * and hashes strings to lowercase MD5 hex.
 */
package app.async

import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date

object FormatUtils {
    private val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

    fun formatDate(date: Date, pattern: String): String {
        return formatWithPattern(date, pattern)
    }

    /**
     * Returns the same instance that formatWithPattern uses for the ISO pattern.
     */
    fun getIsoFormatter(): SimpleDateFormat {
        return isoFormatter
    }

    internal fun formatWithPattern(date: Date, pattern: String = "yyyy-MM-dd'T'HH:mm:ssZ"): String {
        // Only the exact ISO pattern reuses the shared formatter; any other pattern builds a new
        // SimpleDateFormat on each call.
        if ("yyyy-MM-dd'T'HH:mm:ssZ" == pattern) {
            return isoFormatter.format(date)
        }
        return SimpleDateFormat(pattern).format(date)
    }

    internal fun md5Hex(s: String, charset: Charset = Charsets.UTF_8): String {
        val digest = MessageDigest.getInstance("MD5")
        val bytes = digest.digest(s.toByteArray(charset))
        // MD5 always gives 16 bytes, so reduce never gets an empty list; each byte becomes two hex
        // digits (byte -1 gives "ff"), for 32 characters.
        return bytes.map { String.format("%02x", it) }.reduce { acc, str -> acc + str }
    }
}
