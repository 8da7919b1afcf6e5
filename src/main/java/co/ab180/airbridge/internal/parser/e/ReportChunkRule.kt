package co.ab180.airbridge.internal.parser.e

import co.ab180.airbridge.internal.network.body.ReportChunk
import co.ab180.airbridge.internal.parser.ParserRegistry
import co.ab180.airbridge.internal.parser.serialization.BaseJsonParser
import org.json.JSONArray
import org.json.JSONObject

internal class ReportChunkRule : BaseJsonParser<ReportChunk>() {
    override fun toJson(obj: ReportChunk): JSONObject = newJsonObject().apply {
        put(key("logs"), JSONArray().apply { obj.logs.forEach { put(ParserRegistry.serialize(it)) } })
    }

    override fun fromJson(json: JSONObject): ReportChunk {
        val logs = json.optJSONArray(key("logs")) ?: JSONArray()
        val pieceParser = ReportPieceRule()
        return ReportChunk((0 until logs.length()).map { pieceParser.fromJson(logs.getJSONObject(it)) })
    }
}
