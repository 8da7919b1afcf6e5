package co.ab180.airbridge.internal.data.model

internal data class AdIdInfo(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean,
)
