/*
 * Serializes InstallReferrerData as a JSONObject holding up to three nested objects, one per store
 * source. Each nested conversion is handed to ParserRegistry: toJson goes through serialize, and
 * fromJson looks up each type's factory with findFactory. Every nested model therefore needs a
 * parser registered there for both directions to work.
 */
package co.ab180.airbridge.internal.parser.serialization

import co.ab180.airbridge.internal.network.model.GalaxyStoreReferrerDetails
import co.ab180.airbridge.internal.network.model.GoogleReferrerDetails
import co.ab180.airbridge.internal.network.model.HuaweiStoreReferrerDetails
import co.ab180.airbridge.internal.network.model.InstallReferrerData
import co.ab180.airbridge.internal.parser.ParserRegistry
import org.json.JSONException
import org.json.JSONObject

internal class InstallReferrerDataParser : BaseJsonParser<InstallReferrerData>() {
    override fun toJson(obj: InstallReferrerData): JSONObject = newJsonObject().apply {
        // A null detail makes put receive null, which removes the key, so an absent source is
        // omitted rather than stored as JSON null.
        put(key("googleReferrerDetails"), obj.googleReferrerDetails?.let { ParserRegistry.serialize(it) })
        put(key("huaweiStoreReferrerDetails"), obj.huaweiStoreReferrerDetails?.let { ParserRegistry.serialize(it) })
        put(key("galaxyStoreReferrerDetails"), obj.galaxyStoreReferrerDetails?.let { ParserRegistry.serialize(it) })
    }

    // An entry that is present but cannot be parsed into its type is rejected.
    @Throws(IllegalAccessException::class, JSONException::class)
    override fun fromJson(json: JSONObject): InstallReferrerData = InstallReferrerData(
        googleReferrerDetails = json.optJSONObject(key("googleReferrerDetails"))?.let {
            // optJSONObject yields null when the key is missing or is not an object, which skips
            // let and leaves the field null; a missing factory, a missing parser or a result of
            // another type all fall through to the throw.
            ParserRegistry.findFactory(GoogleReferrerDetails::class.java)?.parser?.fromJson(it) as? GoogleReferrerDetails
                ?: throw IllegalAccessException()
        },
        huaweiStoreReferrerDetails = json.optJSONObject(key("huaweiStoreReferrerDetails"))?.let {
            ParserRegistry.findFactory(HuaweiStoreReferrerDetails::class.java)?.parser?.fromJson(it) as? HuaweiStoreReferrerDetails
                ?: throw IllegalAccessException()
        },
        galaxyStoreReferrerDetails = json.optJSONObject(key("galaxyStoreReferrerDetails"))?.let {
            ParserRegistry.findFactory(GalaxyStoreReferrerDetails::class.java)?.parser?.fromJson(it) as? GalaxyStoreReferrerDetails
                ?: throw IllegalAccessException()
        },
    )
}
