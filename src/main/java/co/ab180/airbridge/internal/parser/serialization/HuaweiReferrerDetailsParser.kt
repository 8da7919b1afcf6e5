/*
 * Converts the Huawei ReferrerDetails to and from a JSONObject with the same three keys in both
 * directions, so fromJson reads back what toJson writes; timestamps stay in milliseconds.
 */
package co.ab180.airbridge.internal.parser.serialization

import co.ab180.airbridge.internal.extension.optLongOrNull
import co.ab180.airbridge.internal.extension.optStringOrNull
import co.ab180.airbridge.internal.thirdparty.huawei.installreferrer.ReferrerDetails
import org.json.JSONObject

internal class HuaweiReferrerDetailsParser : BaseJsonParser<ReferrerDetails>() {

    override fun toJson(obj: ReferrerDetails): JSONObject {
        return newJsonObject().apply {
            // JSONObject.put with a null value removes the key, so a null field is left out
            // instead of being written.
            put(key("installReferrer"), obj.installReferrer)
            put(key("referrerClickTimestampMillis"), obj.referrerClickTimestampMillis)
            put(key("installBeginTimestampMillis"), obj.installBeginTimestampMillis)
        }
    }

    override fun fromJson(json: JSONObject): ReferrerDetails {
        return ReferrerDetails(
            json.optStringOrNull(key("installReferrer")),
            json.optLongOrNull(key("referrerClickTimestampMillis")),
            json.optLongOrNull(key("installBeginTimestampMillis"))
        )
    }
}
