package co.ab180.airbridge.internal.parser.serialization

import co.ab180.airbridge.internal.network.model.GoogleReferrerDetails
import org.json.JSONObject

internal class GoogleReferrerDetailsParser : BaseJsonParser<GoogleReferrerDetails>() {
    override fun toJson(obj: GoogleReferrerDetails): JSONObject = newJsonObject().apply {
        put(key("referrer"), obj.referrer)
        put(key("referrerClickTimestampSeconds"), obj.referrerClickTimestampSeconds)
        put(key("installBeginTimestampSeconds"), obj.installBeginTimestampSeconds)
    }

    override fun fromJson(json: JSONObject): GoogleReferrerDetails = GoogleReferrerDetails(
        json.optString(key("referrer")), json.optLong(key("referrerClickTimestampSeconds")),
        json.optLong(key("installBeginTimestampSeconds"))
    )
}
