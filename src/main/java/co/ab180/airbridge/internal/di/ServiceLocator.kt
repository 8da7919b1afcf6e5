package co.ab180.airbridge.internal.di

/** Property delegates that resolve from the global container on first use. */
internal object ServiceLocator {
    fun <T> resolve(type: Class<T>): Lazy<T> = lazy { DiGlobalScope.container().get(type) }
}
