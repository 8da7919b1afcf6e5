package app.customtabs

import kotlin.reflect.KProperty

abstract class SynchronizedLazy(private val loader: () -> Any?) {
    @Volatile
    private var valueUnset: Any = Unit

    private object Lock

    protected abstract fun isValid(): Boolean

    operator fun getValue(owner: Any?, property: KProperty<*>): Any {
        val cached = valueUnset

        if (cached !== Unit && isValid()) {
            return cached
        }

        return synchronized(Lock) {
            val latest = valueUnset
            if (latest !== Unit && isValid()) {
                return latest
            }

            loader()!!.also { newValue -> valueUnset = newValue }
        }
    }
}
