package co.ab180.airbridge.internal.data.model

internal data class HuaweiInstallReferrerInfo(
    val installReferrer: String,
    val referrerClickTimeSeconds: Long,
    val installBeginTimeSeconds: Long,
)
