/*
 * Holds one batch of report entries: a list of ReportPiece values under the key logs.
 */
package co.ab180.airbridge.internal.network.body

import co.ab180.airbridge.internal.parser.RuleWith
import co.ab180.airbridge.internal.parser.FieldKey
import co.ab180.airbridge.internal.parser.e.ReportChunkRule

@RuleWith(ReportChunkRule::class)
internal data class ReportChunk(
   @field:FieldKey("logs") val logs: List<ReportPiece>,
)
