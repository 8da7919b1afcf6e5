package co.ab180.airbridge.internal.network.model

internal data class OneStoreReferrerDetails(
    val pid: String,
    val referrer: String,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
)
