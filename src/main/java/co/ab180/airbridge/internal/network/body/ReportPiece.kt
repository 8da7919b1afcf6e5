/*
 * Pairs a log level string with its LogData payload under the keys logLevel and data; ReportChunk
 * carries a list of these.
 */
package co.ab180.airbridge.internal.network.body

import co.ab180.airbridge.internal.parser.RuleWith
import co.ab180.airbridge.internal.parser.FieldKey
import co.ab180.airbridge.internal.parser.e.ReportPieceRule

@RuleWith(ReportPieceRule::class)
internal data class ReportPiece(
   @field:FieldKey("logLevel") val logLevel: String,
   @field:FieldKey("data") val data: LogData,
)
