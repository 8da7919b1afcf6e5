/*
 * Converts LocationInfo to and from a JSONObject under the latitude, longitude, altitude and speed
 * keys.
 */
package co.ab180.airbridge.internal.parser.serialization

import co.ab180.airbridge.internal.extension.optFloatOrNull
import co.ab180.airbridge.internal.network.model.LocationInfo
import org.json.JSONObject

internal class LocationInfoParser : BaseJsonParser<LocationInfo>() {

    override fun toJson(obj: LocationInfo): JSONObject {
        return newJsonObject().apply {
            put(key("latitude"), obj.latitude)
            put(key("longitude"), obj.longitude)
            put(key("altitude"), obj.altitude)
            put(key("speed"), obj.speed)
        }
    }

    /**
     * Missing or non-numeric coordinates read as 0.0, so an object with no latitude or longitude
     * parses as the point 0,0; speed alone goes through optFloatOrNull rather than a default.
     */
    override fun fromJson(json: JSONObject): LocationInfo {
        return LocationInfo(
            json.optDouble(key("latitude"), 0.0),
            json.optDouble(key("longitude"), 0.0),
            json.optDouble(key("altitude"), 0.0),
            json.optFloatOrNull(key("speed"))
        )
    }
}
