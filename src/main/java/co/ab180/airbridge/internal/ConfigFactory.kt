/*
 * Singleton zero-argument function that returns a new Config on each call.
 */
package co.ab180.airbridge.internal

internal object ConfigFactory : Function0<Config> {
    override fun invoke(): Config = Config()
}
