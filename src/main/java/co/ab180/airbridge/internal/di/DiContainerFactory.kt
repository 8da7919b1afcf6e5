package co.ab180.airbridge.internal.di

internal class DiContainerBuilder {
    val scopes: MutableList<DiScope> = mutableListOf()

    fun include(vararg scope: DiScope) {
        scopes += scope
    }
}

internal object DiContainerFactory {
    /** Builds a container and makes it the global one. */
    fun create(block: DiContainerBuilder.() -> Unit): DiContainer =
        DiContainer(DiContainerBuilder().apply(block).scopes).also { DiGlobalScope.set(it) }
}
