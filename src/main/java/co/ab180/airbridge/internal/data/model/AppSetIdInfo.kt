package co.ab180.airbridge.internal.data.model

/** Google Play install referrer. */
internal data class AppSetIdInfo(
    val installReferrer: String,
    val referrerClickTimeSeconds: Long,
    val installBeginTimeSeconds: Long,
    val referrerClickTimeServerSeconds: Long,
    val installBeginTimeServerSeconds: Long,
    val installVersion: String?,
    val googlePlayInstant: Boolean,
)
