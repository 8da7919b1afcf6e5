package co.ab180.airbridge.internal.network.model

internal data class MetaInstallReferrerData(
    val referrer: String?,
    val actualTimestampSeconds: Long?,
    val isCT: Boolean?,
    val error: String?,
)
