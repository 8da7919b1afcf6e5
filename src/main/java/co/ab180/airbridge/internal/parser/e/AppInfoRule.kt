package co.ab180.airbridge.internal.parser.e

import co.ab180.airbridge.internal.network.model.AppInfo
import co.ab180.airbridge.internal.parser.serialization.BaseJsonParser
import org.json.JSONObject

internal class AppInfoRule : BaseJsonParser<AppInfo>() {
    override fun toJson(obj: AppInfo): JSONObject = newJsonObject().apply {
        put(key("version"), obj.version)
        put(key("versionCode"), obj.versionCode)
        put(key("packageName"), obj.packageName)
    }

    override fun fromJson(json: JSONObject): AppInfo = AppInfo(
        json.optString(key("version")), json.optString(key("versionCode")), json.optString(key("packageName"))
    )
}
