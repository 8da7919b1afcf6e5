package com.alsavik.framework.core

/**
 * Start-up script of the app, named by the manifest meta-data `com.alsavik.framework.init.config`
 * (a class with a no-argument constructor); run once before the configuration is checked.
 */
abstract class ConfigurationScript {
    abstract fun run()
}
