/*
 * Holds one trace's type, time and four string maps, and flattens them into a single prefixed map.
 * Equality and hashing cover the six constructor fields.
 */
package app.trace

import java.util.Date

internal class TraceEvent(
    private val type: String,
    private val time: Date,
    private val device: Map<String, String>,
    private val app: Map<String, String>,
    private val user: Map<String, String>,
    private val content: Map<String, String>
) {

    /**
     * Falls back to a fixed placeholder when the device map has no "device_id" key.
     */
    private val deviceId = device["device_id"]?: "UNKNOWN-DEVICE-ID"

    /**
     * Prefixes each key with its source so the groups cannot collide; for example, device "model"
     * to "X" becomes "dev_model" to "X".
     */
    fun toEventMap(): Map<String, String> {
        val dev = device.mapKeys { "dev_${it.key}" }
        val app = app.mapKeys { "app_${it.key}" }
        val usr = user.mapKeys { "usr_${it.key}" }
        val data = content.mapKeys { "data_${it.key}" }

        return (dev + app + usr + data + mapOf(
            "trace_type" to type,
            "trace_time" to TraceFormatter.formatDate(time, "UTC")
        )).toMap()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TraceEvent) return false
        if (type != other.type) return false
        if (time != other.time) return false
        if (device != other.device) return false
        if (app != other.app) return false
        if (user != other.user) return false
        if (content != other.content) return false
        return true
    }

    /**
     * Mixes the same fields as equals using a factor of 31, so equal events hash alike.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = result * 31 + time.hashCode()
        result = result * 31 + device.hashCode()
        result = result * 31 + app.hashCode()
        result = result * 31 + user.hashCode()
        result = result * 31 + content.hashCode()
        return result
    }

    override fun toString(): String {
        return "Trace(type=$type, time=$time, device=$device, app=$app, user=$user, content=$content)"
    }

}
