/*
 * A property delegate that runs loader on the first read and runs it again whenever the subclass's
 * isValid returns false. It uses double-checked locking, so a still-valid value is returned
 * without taking the lock.
 */
package app.customtabs

import kotlin.reflect.KProperty

abstract class SynchronizedLazy<T : Any>(private val loader: () -> T) {
    @Volatile
    private var value: Any = Unit

    /**
     * A nested object is a single instance, so every SynchronizedLazy takes this same lock when it
     * loads.
     */
    private object Lock

    protected abstract fun isValid(): Boolean

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(owner: Any?, property: KProperty<*>): T {
        val cached = value

        if (cached !== Unit && isValid()) {
            return cached as T
        }

        // The recheck under the lock stops each caller that missed the fast path from running
        // loader again.
        return synchronized(Lock) {
            val latest = value
            if (latest !== Unit && isValid()) {
                return latest as T
            }

            loader().also { newValue -> value = newValue }
        }
    }
}
