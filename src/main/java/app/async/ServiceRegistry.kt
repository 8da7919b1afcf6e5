package app.async

/** Builds a configuration. */
object ServiceRegistry {
    fun config(block: ConfigDsl.() -> Unit): ConfigDsl = ConfigDsl().apply(block)
}
