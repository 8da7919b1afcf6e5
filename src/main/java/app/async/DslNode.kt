package app.async

import com.alsavik.framework.core.Core

sealed class DslNode {
    abstract fun defineCore(setup: Core.() -> Unit): DslNode

    abstract fun defineBanners(setup: BannerConfig.() -> Unit): DslNode
}
