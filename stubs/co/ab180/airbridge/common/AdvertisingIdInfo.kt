// Stand-in for the Airbridge SDK's co.ab180.airbridge.common.AdvertisingIdInfo: an advertising id as the public API reports it.
package co.ab180.airbridge.common

data class AdvertisingIdInfo(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean,
)
