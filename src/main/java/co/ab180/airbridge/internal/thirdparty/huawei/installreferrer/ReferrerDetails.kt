package co.ab180.airbridge.internal.thirdparty.huawei.installreferrer

/** Huawei install referrer as HMS reports it (times in milliseconds). */
internal data class ReferrerDetails(
    val installReferrer: String?,
    val referrerClickTimestampMillis: Long?,
    val installBeginTimestampMillis: Long?,
)
