package com.alsavik.framework.core

import android.content.Context
import R.ProviderControl
import R.ProviderControl.ControlBuilder
import app.purchase.model.Provider
import com.alsavik.framework.support.InstanceHolder

/**
 * Entry point to the framework. Get an instance through [ClientFactory.getClient] rather than
 * implementing this interface.
 */
interface FrameworkApi {
    /**
     * Current device identifier.
     *
     * A combination of the device's unique identifier and platform identifier.
     */
    val deviceId: String

    /**
     * Current client status, taken from the loader.
     *
     * Returns the current initialization and operational status of the client.
     */
    val loadStatus: ClientStatus

    /**
     * Returns the [loadStatus] property and never reads [status].
     */
    fun loadStatus(): ClientStatus = loadStatus

    /**
     * Current client status, polled from loader every accessing.
     *
     * Returns the current initialization and operational status of the client.
     */
    val status: ClientStatus

    /**
     * Client ID from platform configuration.
     */
    val clientId: String
        get() = this["platform.app.clientId"]

    /**
     * Client secret from platform configuration.
     */
    val secret: String
        get() = this["platform.app.secret"]

    /**
     * Region from platform configuration.
     */
    val region: String
        get() = this["platform.app.region"]

    /**
     * Get a framework component by its class.
     *
     * Registered components:
     * - CrashReporterFactory
     * - FcmTokenManager
     * - SessionStore
     * - SettingsStore
     * - BannerManager
     * - AppPreferences
     *
     * @param type The class of the component to retrieve
     * @return The component instance or null if not found
     */
    fun <T> getComponent(type: Class<T>): T

    /**
     * Alias of [getComponent]; same lookup and same result.
     */
    fun <T> getService(type: Class<T>): T = getComponent(type)

    /**
     * Create a provider control by name.
     *
     * Converts the provider name to the corresponding Provider enum
     * and creates the control.
     *
     * @param provider Provider type name
     * @param options Configuration block for the control builder
     * @return ProviderControl instance
     */
    fun createControl(
        provider: String,
        options: (ControlBuilder.() -> Unit) = {}
    ): ProviderControl {
        // valueOf matches the constant name exactly and is case-sensitive. An unknown name throws
        // IllegalArgumentException before any control is built.
        val value = Provider.valueOf(provider)
        // The default empty options block adds nothing to the builder.
        return this.createProviderControl(value, options)
    }

    /**
     * Create a provider control.
     *
     * @param provider Provider enum
     * @param options Configuration block for the control builder
     * @return ProviderControl instance
     */
    fun createProviderControl(
        provider: Provider,
        options: (ControlBuilder.() -> Unit)
    ): ProviderControl

    /**
     * Get a configuration value by key name.
     *
     * @param key Configuration key name
     * @return Configuration value as string
     */
    operator fun get(key: String): String

    /**
     * Factory for creating and retrieving client instances.
     *
     * Provides singleton access to the FrameworkClient with lazy initialization.
     */
    companion object ClientFactory {
        /** Holder for singleton client instance */
        private val holder = InstanceHolder()

        val factory: ClientFactory get() = this

        /**
         * Same as [getClient]. The holder decides whether a new client is built.
         */
        fun create(context: Context): FrameworkApi = getClient(context)

        /**
         * Get or create the client instance.
         *
         * If the client has not been initialized, initialization will be
         * performed using the provided context.
         *
         * @param context Application or Activity context
         * @return FrameworkClient instance
         */
        fun getClient(context: Context): FrameworkApi {
            // The cast is needed because the holder's result is not typed as FrameworkApi.
            return this.holder.getOrCreate {
                // Errors thrown by initialization, such as an empty required configuration value,
                // propagate out of getClient.
                FrameworkInitializer.initialize(context)
            } as FrameworkApi
        }
    }
}
