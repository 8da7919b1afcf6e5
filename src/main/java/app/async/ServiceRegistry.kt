package app.async

import com.alsavik.framework.core.ConfigurationScript

/** Builds a configuration. */
object ServiceRegistry {
    fun config(block: ConfigDsl.() -> Unit): ConfigDsl = ConfigDsl().apply(block)
}

typealias ConfigurationLoader = ConfigurationScript
