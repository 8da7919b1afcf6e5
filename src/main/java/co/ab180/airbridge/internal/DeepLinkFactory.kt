/*
 * Singleton zero-argument function that returns a new DeepLink on each call.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.referrer.DeepLink

internal object DeepLinkFactory : Function0<DeepLink> {
    override fun invoke(): DeepLink = DeepLink()
}
