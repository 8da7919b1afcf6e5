package co.ab180.airbridge.internal.parser.serialization

import co.ab180.airbridge.internal.network.model.GalaxyStoreReferrerDetails
import org.json.JSONObject

internal class GalaxyStoreReferrerDetailsParser : BaseJsonParser<GalaxyStoreReferrerDetails>() {
    override fun toJson(obj: GalaxyStoreReferrerDetails): JSONObject = newJsonObject().apply {
        put(key("referrer"), obj.referrer)
        put(key("referrerClickTimestampSeconds"), obj.referrerClickTimestampSeconds)
        put(key("installBeginTimestampSeconds"), obj.installBeginTimestampSeconds)
    }

    override fun fromJson(json: JSONObject): GalaxyStoreReferrerDetails = GalaxyStoreReferrerDetails(
        json.optString(key("referrer")), json.optLong(key("referrerClickTimestampSeconds")),
        json.optLong(key("installBeginTimestampSeconds"))
    )
}
