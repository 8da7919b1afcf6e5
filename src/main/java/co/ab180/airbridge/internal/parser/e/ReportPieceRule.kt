package co.ab180.airbridge.internal.parser.e

import co.ab180.airbridge.internal.network.body.ReportPiece
import co.ab180.airbridge.internal.parser.serialization.BaseJsonParser
import co.ab180.airbridge.internal.parser.serialization.LogInfoParser
import org.json.JSONObject

internal class ReportPieceRule : BaseJsonParser<ReportPiece>() {
    private val dataParser = LogInfoParser()

    override fun toJson(obj: ReportPiece): JSONObject = newJsonObject().apply {
        put(key("logLevel"), obj.logLevel)
        put(key("data"), dataParser.toJson(obj.data))
    }

    override fun fromJson(json: JSONObject): ReportPiece = ReportPiece(
        json.optString(key("logLevel")),
        dataParser.fromJson(json.optJSONObject(key("data")) ?: JSONObject())
    )
}
