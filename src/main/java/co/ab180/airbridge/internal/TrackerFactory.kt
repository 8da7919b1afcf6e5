/*
 * Singleton zero-argument function that returns a new DefaultReferrerAndAdIdProvider, typed as
 * ReferrerAndAdIdProvider, on every call.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.referrer.DefaultReferrerAndAdIdProvider
import co.ab180.airbridge.internal.referrer.ReferrerAndAdIdProvider

internal object TrackerFactory : Function0<ReferrerAndAdIdProvider> {
    override fun invoke(): ReferrerAndAdIdProvider = DefaultReferrerAndAdIdProvider()
}
