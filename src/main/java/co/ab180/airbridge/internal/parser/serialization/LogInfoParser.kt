/*
 * Converts a LogInfo entry, made of a level, a message and throwable text, to and from a
 * JSONObject.
 */
package co.ab180.airbridge.internal.parser.serialization

import co.ab180.airbridge.internal.extension.optStringOrNull
import co.ab180.airbridge.internal.network.body.LogInfo
import org.json.JSONObject

internal class LogInfoParser : BaseJsonParser<LogInfo>() {

    override fun toJson(obj: LogInfo): JSONObject {
        return newJsonObject().apply {
            put(key("level"), obj.level)
            put(key("message"), obj.message)
            put(key("throwable"), obj.throwable)
        }
    }

    /**
     * level and message fall back to an empty string when missing, while throwable is read through
     * optStringOrNull instead.
     */
    override fun fromJson(json: JSONObject): LogInfo {
        return LogInfo(
            json.optString(key("level")),
            json.optString(key("message")),
            json.optStringOrNull(key("throwable"))
        )
    }
}
