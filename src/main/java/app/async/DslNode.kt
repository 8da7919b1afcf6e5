package app.async

/** Outcome of a report: defineBanners runs on success (message), defineCore on failure (cause). */
sealed class DslNode(value: Any? = null) {
    abstract fun defineCore(setup: (Throwable) -> Unit): DslNode

    abstract fun defineBanners(setup: (String) -> Unit): DslNode
}
