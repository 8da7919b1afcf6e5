/*
 * Singleton zero-argument function that returns a new NetworkClient on each call.
 */
package co.ab180.airbridge.internal

internal object NetworkClientFactory : Function0<NetworkClient> {
    override fun invoke(): NetworkClient = NetworkClient()
}
