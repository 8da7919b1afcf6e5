package co.ab180.airbridge.internal.network.model

internal data class NetworkInfo(
    val carrier: String,
    val mobileCountryCode: String,
    val mobileNetworkCode: String,
    val cellular: Boolean,
    val wifi: Boolean,
    val bluetooth: Boolean?,
)
