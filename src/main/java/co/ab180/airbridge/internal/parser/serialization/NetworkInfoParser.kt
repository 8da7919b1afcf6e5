/*
 * Converts NetworkInfo, holding the carrier name, the mobile country and network codes, and the
 * cellular, wifi and bluetooth flags, to and from a JSONObject.
 */
package co.ab180.airbridge.internal.parser.serialization

import co.ab180.airbridge.internal.extension.optNullableBoolean
import co.ab180.airbridge.internal.network.model.NetworkInfo
import org.json.JSONObject

internal class NetworkInfoParser : BaseJsonParser<NetworkInfo>() {
    override fun toJson(obj: NetworkInfo): JSONObject = newJsonObject().apply {
        put(key("carrier"), obj.carrier)
        put(key("mobileCountryCode"), obj.mobileCountryCode)
        put(key("mobileNetworkCode"), obj.mobileNetworkCode)
        put(key("cellular"), obj.cellular)
        put(key("wifi"), obj.wifi)
        put(key("bluetooth"), obj.bluetooth)
    }

    /**
     * Missing strings become empty and missing cellular or wifi flags become false, while
     * bluetooth is read through optNullableBoolean instead of defaulting to false.
     */
    override fun fromJson(json: JSONObject): NetworkInfo = NetworkInfo(
        json.optString(key("carrier")), json.optString(key("mobileCountryCode")),
        json.optString(key("mobileNetworkCode")), json.optBoolean(key("cellular")),
        json.optBoolean(key("wifi")), json.optNullableBoolean(key("bluetooth"))
    )
}
