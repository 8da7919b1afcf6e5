package co.ab180.airbridge.internal.di

/** A group of bindings, installed into and uninstalled from a container together. */
internal class DiScope {
    val bindings: MutableList<DiBinding<*>> = mutableListOf()
}
