package co.ab180.airbridge.internal.di

/** Binds a type to the provider of its single instance. */
internal class DiBinding<T>(val type: Class<T>, val provider: () -> T)
