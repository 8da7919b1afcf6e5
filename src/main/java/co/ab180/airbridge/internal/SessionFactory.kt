/*
 * Singleton zero-argument function that returns a new Session on each call.
 */
package co.ab180.airbridge.internal

internal object SessionFactory : Function0<Session> {
    override fun invoke(): Session = Session()
}
