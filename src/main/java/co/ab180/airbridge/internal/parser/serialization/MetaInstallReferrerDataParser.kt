/*
 * Converts MetaInstallReferrerData, made of a referrer, a timestamp in seconds, the isCT flag and
 * an error string, to and from a JSONObject.
 */
package co.ab180.airbridge.internal.parser.serialization

import co.ab180.airbridge.internal.extension.optBooleanOrNull
import co.ab180.airbridge.internal.extension.optLongOrNull
import co.ab180.airbridge.internal.extension.optStringOrNull
import co.ab180.airbridge.internal.network.model.MetaInstallReferrerData
import org.json.JSONObject

internal class MetaInstallReferrerDataParser : BaseJsonParser<MetaInstallReferrerData>() {
    override fun toJson(obj: MetaInstallReferrerData): JSONObject = newJsonObject().apply {
        put(key("referrer"), obj.referrer)
        put(key("actualTimestampSeconds"), obj.actualTimestampSeconds)
        put(key("isCT"), obj.isCT)
        put(key("error"), obj.error)
    }

    /**
     * Unlike the store parsers, all four fields go through the OrNull extension readers, not the
     * plain opt methods that substitute an empty string, 0 or false for a missing key.
     */
    override fun fromJson(json: JSONObject): MetaInstallReferrerData {
        return MetaInstallReferrerData(
            json.optStringOrNull(key("referrer")), json.optLongOrNull(key("actualTimestampSeconds")),
            json.optBooleanOrNull(key("isCT")), json.optStringOrNull(key("error"))
        )
    }
}
