package co.ab180.airbridge.internal.di

/** Resolves bound types to single instances, made on first use by their binding's provider. */
internal class DiContainer(scopes: List<DiScope>) {
    private val scopes: MutableList<DiScope> = scopes.toMutableList()
    private val instances: MutableMap<Class<*>, Any?> = LinkedHashMap()

    @Synchronized
    fun <T> get(type: Class<T>): T {
        if (instances.containsKey(type)) {
            @Suppress("UNCHECKED_CAST")
            return instances[type] as T
        }
        val binding = scopes.asReversed().asSequence()
                .flatMap { it.bindings.asSequence() }
                .firstOrNull { it.type == type }
                ?: throw IllegalStateException("No binding for ${type.name}")
        val instance = type.cast(binding.provider())
        instances[type] = instance
        return instance
    }

    inline fun <reified T> get(): T = get(T::class.java)

    /** Instances made so far that are of the given type. */
    @Synchronized
    fun <T> getAll(type: Class<T>): List<T> = instances.values.filter { type.isInstance(it) }.map { type.cast(it) }

    inline fun <reified T> getAll(): List<T> = getAll(T::class.java)

    @Synchronized
    fun install(scope: DiScope) {
        scopes += scope
    }

    @Synchronized
    fun uninstall(scope: DiScope) {
        scopes -= scope
        scope.bindings.forEach { instances.remove(it.type) }
    }
}
