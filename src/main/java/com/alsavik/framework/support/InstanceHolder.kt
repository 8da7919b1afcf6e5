/*
 * Holds one value per holder, set either by a single register call or by the first getOrCreate,
 * with a sentinel marking the empty state; getInstance fails with NotInitialized until one of them
 * has run.
 */
package com.alsavik.framework.support

class InstanceHolder {

    @Volatile
    private var instance: Any = Uninitialized

    @Suppress("UNCHECKED_CAST")
    fun <T> getInstance(): T {
        val current = instance
        if (current === Uninitialized) throw Failure.NotInitialized()
        // The cast is unchecked, so a wrong T fails where the caller uses the result, not here.
        return current as T
    }

    fun <T> getInstanceOf(): T = getInstance()

    fun getOrCreate(initializer: () -> Any): Any {
        val current = instance
        if (current !== Uninitialized) return current
        // Rechecks under the lock so concurrent first callers run the initializer at most once and
        // all get the same object.
        return synchronized(Lock) {
            val latest = instance
            if (latest === Uninitialized) {
                val created = initializer()
                instance = created
                created
            } else {
                latest
            }
        }
    }

    fun register(any: Any) {
        val current = instance
        if (current !== Uninitialized) throw Failure.DuplicateRegister()
        synchronized(Lock) {
            if (instance === Uninitialized) {
               instance = any
            } else throw Failure.DuplicateRegister()
        }
    }

    companion object {
        // Marks a holder that has no instance yet
        private object Uninitialized
    }

    /**
     * One object shared by every holder, so all holders serialize on the same monitor.
     */
    private object Lock

    sealed class Failure(message: String) : Exception(message) {
        class DuplicateRegister : Failure(message = "Instance holder already initialized")
        class NotInitialized : Failure("Instance Holder does not initialized")
    }
}
