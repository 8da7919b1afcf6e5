package app.customtabs

import kotlin.reflect.KProperty

abstract class SynchronizedLazy<T : Any>(private val loader: () -> T) {
    @Volatile
    private var valueUnset: Any = Unit

    private object Lock

    protected abstract fun isValid(): Boolean

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(owner: Any?, property: KProperty<*>): T {
        val cached = valueUnset

        if (cached !== Unit && isValid()) {
            return cached as T
        }

        return synchronized(Lock) {
            val latest = valueUnset
            if (latest !== Unit && isValid()) {
                return latest as T
            }

            loader().also { newValue -> valueUnset = newValue }
        }
    }
}
