package co.ab180.airbridge.internal

internal interface DeviceInfo

internal class DeviceInfoImpl : DeviceInfo
