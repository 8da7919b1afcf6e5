package co.ab180.airbridge.internal.network.model

internal data class InstallReferrerData(
    val googleReferrerDetails: GoogleReferrerDetails?,
    val huaweiStoreReferrerDetails: HuaweiStoreReferrerDetails?,
    val galaxyStoreReferrerDetails: GalaxyStoreReferrerDetails?,
)
