/*
 * Singleton zero-argument function that returns a new DeviceIdImpl, typed as DeviceId, on each
 * call.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.referrer.DeviceId
import co.ab180.airbridge.internal.referrer.DeviceIdImpl

internal object DeviceIdFactory : Function0<DeviceId> {
    override fun invoke(): DeviceId = DeviceIdImpl()
}
