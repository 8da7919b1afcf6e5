package co.ab180.airbridge.internal.data.model

internal data class MetaInstallReferrerInfo(
    val installReferrer: String?,
    val installBeginTimeSeconds: Long?,
    val isCT: Boolean?,
    val error: String?,
)
