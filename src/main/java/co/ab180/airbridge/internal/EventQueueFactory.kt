/*
 * Singleton zero-argument function that returns a new EventQueueImpl as EventQueue each call.
 */
package co.ab180.airbridge.internal

internal object EventQueueFactory : Function0<EventQueue> {
    override fun invoke(): EventQueue = EventQueueImpl()
}
