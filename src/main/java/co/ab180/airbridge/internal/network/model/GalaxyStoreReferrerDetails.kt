package co.ab180.airbridge.internal.network.model

internal data class GalaxyStoreReferrerDetails(
    val referrer: String,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
)
