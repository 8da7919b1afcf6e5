/*
 * Singleton zero-argument function that returns a new AttributionImpl, typed as Attribution, on
 * each call.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.referrer.Attribution
import co.ab180.airbridge.internal.referrer.AttributionImpl

internal object AttributionFactory : Function0<Attribution> {
    override fun invoke(): Attribution = AttributionImpl()
}
