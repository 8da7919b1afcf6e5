package co.ab180.airbridge.internal.referrer

internal interface DeviceId

internal class DeviceIdImpl : DeviceId
