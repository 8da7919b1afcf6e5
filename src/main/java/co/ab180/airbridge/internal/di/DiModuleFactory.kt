package co.ab180.airbridge.internal.di

internal class DiModuleBuilder(val scope: DiScope) {
    val bindings: MutableList<DiBinding<*>> get() = scope.bindings
}

internal object DiModuleFactory {
    fun create(block: DiModuleBuilder.() -> Unit): DiScope =
        DiScope().also { DiModuleBuilder(it).block() }
}
