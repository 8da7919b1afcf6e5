package app.deferred

import app.async.ErrorCode
import app.async.FormatUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the start script: `state` is "regular", "maintenance" or "force-update";
 * an error answer `{code, message}` becomes its EGException.
 */
internal object ServerStateParser {

    fun parse(script: String): ServerState {
        val json = JSONObject(script)
        if (!json.has("state") && json.has("code"))
            throw ErrorCode.fromResponse(json.getString("code"), json.optString("message"))
        val region = json.getString("region")
        return when (val state = json.getString("state")) {
            "regular" -> ServerState.Regular(
                    region,
                    json.optString("nation"),
                    json.optString("language"),
                    json.optJSONArray("process").strings().toTypedArray(),
                    json.optJSONArray("banner").objects().map { parseBanner(it) },
                    parseResources(json.optJSONObject("resources")),
                    json.optString("server"),
                    json.optString("store"))
            "maintenance" -> ServerState.Maintenance(
                    region,
                    json.optString("status", state),
                    json.optString("url"),
                    FormatUtils.getIsoFormatter().parse(json.getString("expire"))!!)
            "force-update" -> ServerState.TerminatedVersion(region)
            else -> throw ErrorCode.API_UNKNOWN_RESPONSE.toException("Unknown start state [$state]")
        }
    }

    private fun parseBanner(item: JSONObject): Banner {
        fun date(key: String) = if (item.isNull(key)) null else FormatUtils.getIsoFormatter().parse(item.getString(key))
        val body = item.optJSONObject("action")
        val action = when (body?.optString("type")) {
            "WV" -> Action.WebView(body.getString("url"), body.optString("button"))
            "WB" -> Action.WebBrowser(body.getString("url"), body.optString("button"))
            else -> Action.NoAction
        }
        return Banner(date("begin"), date("end"), item.getString("name"),
                item.getString("resource"), item.getString("content_type"), action)
    }

    // group -> key -> value, flattened to "<group>.<key>"
    private fun parseResources(json: JSONObject?): ResourceBundle {
        val items = HashMap<String, String>()
        json?.keys()?.forEach { group ->
            val values = json.getJSONObject(group)
            values.keys().forEach { key -> items["$group.$key"] = values.getString(key) }
        }
        return ResourceBundle(items)
    }

    private fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map { getString(it) }
    private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
}
