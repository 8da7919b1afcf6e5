package co.ab180.airbridge.internal.di

/** The container of the running SDK. */
internal object DiGlobalScope {
    @Volatile
    private var container: DiContainer? = null

    fun set(container: DiContainer) {
        this.container = container
    }

    fun container(): DiContainer = container ?: throw IllegalStateException("Airbridge SDK is not initialized")
}
