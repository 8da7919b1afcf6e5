// Stand-in for the Airbridge SDK's co.ab180.airbridge.common.ReferrerDetails: an install referrer as the public API reports it.
package co.ab180.airbridge.common

data class ReferrerDetails(
    val referrerUrl: String,
    val clickTime: Long,
    val installBeginTime: Long,
)
