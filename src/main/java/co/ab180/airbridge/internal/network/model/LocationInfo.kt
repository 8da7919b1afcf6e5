package co.ab180.airbridge.internal.network.model

internal data class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Float?,
)
