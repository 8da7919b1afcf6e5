/*
 * Singleton zero-argument function that returns a new Clock on each call.
 */
package co.ab180.airbridge.internal

internal object ClockFactory : Function0<Clock> {
    override fun invoke(): Clock = Clock()
}
