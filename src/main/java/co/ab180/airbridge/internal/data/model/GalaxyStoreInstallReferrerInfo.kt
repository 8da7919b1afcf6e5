package co.ab180.airbridge.internal.data.model

internal data class GalaxyStoreInstallReferrerInfo(
    val installReferrer: String,
    val referrerClickTimeSeconds: Long,
    val installBeginTimeSeconds: Long,
)
