/*
 * Maps HuaweiStoreReferrerDetails to and from a JSONObject; timestamps are in seconds, and the
 * referrer string sits under referrer rather than installReferrer.
 */
package co.ab180.airbridge.internal.parser.serialization

import co.ab180.airbridge.internal.network.model.HuaweiStoreReferrerDetails
import org.json.JSONObject

internal class HuaweiStoreReferrerDetailsParser : BaseJsonParser<HuaweiStoreReferrerDetails>() {
    override fun toJson(obj: HuaweiStoreReferrerDetails): JSONObject = newJsonObject().apply {
        put(key("referrer"), obj.referrer)
        put(key("referrerClickTimestampSeconds"), obj.referrerClickTimestampSeconds)
        put(key("installBeginTimestampSeconds"), obj.installBeginTimestampSeconds)
    }

    /**
     * optString and optLong fall back to an empty string and 0, so a missing key never yields null
     * here.
     */
    override fun fromJson(json: JSONObject): HuaweiStoreReferrerDetails = HuaweiStoreReferrerDetails(
        json.optString(key("referrer")), json.optLong(key("referrerClickTimestampSeconds")),
        json.optLong(key("installBeginTimestampSeconds"))
    )
}
