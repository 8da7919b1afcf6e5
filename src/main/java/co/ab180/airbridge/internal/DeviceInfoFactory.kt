/*
 * Singleton zero-argument function that returns a new DeviceInfoImpl as DeviceInfo each call.
 */
package co.ab180.airbridge.internal

internal object DeviceInfoFactory : Function0<DeviceInfo> {
    override fun invoke(): DeviceInfo = DeviceInfoImpl()
}
