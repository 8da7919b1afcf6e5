package co.ab180.airbridge.internal.network.body

/** One SDK log entry reported to the server. */
internal data class LogInfo(
    val level: String,
    val message: String,
    val throwable: String?,
)

/** The data of a [ReportPiece]: its log entry. */
internal typealias LogData = LogInfo
