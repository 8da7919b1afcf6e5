/*
 * Converts the deprecated OneStoreReferrerDetails, made of a pid, a referrer string and two
 * timestamps in seconds, to and from a JSONObject.
 */
package co.ab180.airbridge.internal.parser.serialization

import co.ab180.airbridge.internal.network.model.OneStoreReferrerDetails
import org.json.JSONObject

@Deprecated("OneStore is deprecated")
internal class OneStoreReferrerDetailsParser : BaseJsonParser<OneStoreReferrerDetails>() {
    override fun toJson(obj: OneStoreReferrerDetails): JSONObject = newJsonObject().apply {
        put(key("pid"), obj.pid)
        put(key("referrer"), obj.referrer)
        put(key("referrerClickTimestampSeconds"), obj.referrerClickTimestampSeconds)
        put(key("installBeginTimestampSeconds"), obj.installBeginTimestampSeconds)
    }

    /**
     * A missing pid or referrer reads as an empty string and a missing timestamp as 0, so after
     * parsing, absent data cannot be told apart from those values.
     */
    override fun fromJson(json: JSONObject): OneStoreReferrerDetails = OneStoreReferrerDetails(
        json.optString(key("pid")), json.optString(key("referrer")),
        json.optLong(key("referrerClickTimestampSeconds")),
        json.optLong(key("installBeginTimestampSeconds"))
    )
}
