/*
 * Holds core and client configuration objects created with this as parent, and runs receiver
 * lambdas against each.
 */
package app.async

import com.alsavik.framework.core.Core

class ConfigDsl internal constructor() : ParentedBase() {
    val core = Core(this)
    val client = ClientConfig(this)
    private val registry: Registry = Registry(this)

    fun defineCore(setup: Core.() -> Unit) {
        core.setup()
    }

    fun defineClient(setup: ClientConfig.() -> Unit) {
        client.setup()
    }
}
