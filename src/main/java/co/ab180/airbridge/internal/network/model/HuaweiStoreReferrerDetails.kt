package co.ab180.airbridge.internal.network.model

internal data class HuaweiStoreReferrerDetails(
    val referrer: String,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
)
