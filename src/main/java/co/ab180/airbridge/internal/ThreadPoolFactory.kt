/*
 * Singleton zero-argument function that returns a new ThreadPool on each call.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.util.ThreadPool

internal object ThreadPoolFactory : Function0<ThreadPool> {
    override fun invoke(): ThreadPool = ThreadPool()
}
