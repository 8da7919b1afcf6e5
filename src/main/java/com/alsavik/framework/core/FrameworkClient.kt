package com.alsavik.framework.core

import android.content.Context
import app.async.AppPreferences
import app.async.BannerManager
import app.async.ScriptLoader
import app.async.SettingsStore
import R.ProviderControl
import R.ProviderControl.ControlBuilder
import app.deferred.Banner
import app.deferred.ServerState
import app.device.DeviceIdProvider
import app.notify.FcmTokenManager
import app.purchase.model.Provider

/**
 * Framework client implementation.
 *
 * Holds references to all initialized components and provides
 * centralized access to framework functionality.
 *
 * This class is instantiated by the initialization chain and should
 * not be created directly.
 */
class FrameworkClient internal constructor(
    private val ctx: Context,
    private val loader: ScriptLoader,
    private val components: Map<Class<*>, Any>,
    private val providers: Map<Provider, Array<String>>
) : FrameworkApi {

    override val deviceId: String

    init {
        // Registered before load() below, so a "complete" event from the first load reaches this
        // handler. Each lookup assumes the initializer registered that component.
        this.loader.on("complete") { script ->
            this.getComponent(AppPreferences::class.java).saveConfig(script)
            this.getComponent(SettingsStore::class.java).update(script.resources)

            // The spread copies the list into the vararg array. An empty list stores no banners.
            this.getComponent(BannerManager::class.java).storeBanners(Banner.landingPhase, *script.banners.toTypedArray())
            this.getComponent(FcmTokenManager::class.java).subscribeTopic(script.region)
        }

        // applicationContext keeps the id lookup independent of the Context passed in.
        this.deviceId = ctx.applicationContext.let { appCtx -> DeviceIdProvider.getDeviceId(appCtx).toString() } + "@android"
        // load() returns a ServerState (see [status]), so construction waits for this call. Its
        // result is discarded here.
        this.loader.load()
    }

    /**
     * Current client status, taken from the loader's current state.
     */
    override val loadStatus: ClientStatus
        get() = this.toStatus(this.loader.currentState())

    /**
     * Current client status, polled from loader every accessing
     */
    override val status: ClientStatus
        get() = this.toStatus(this.loader.load())

    /**
     * Convert server state to a simplified client status.
     */
    private fun toStatus(state: ServerState): ClientStatus {
        // No else branch, so every ServerState subtype must be listed here or this stops
        // compiling.
        return when (state) {
            is ServerState.Regular -> ClientStatus.ReadyStatus
            is ServerState.Maintenance -> {
                // The maintenance message is always empty.
                ClientStatus.MaintenanceStatus(state.url, "", state.expire)
            }
            is ServerState.TerminatedVersion -> ClientStatus.TerminatedStatus(state.region)
            is ServerState.Incomplete -> ClientStatus.FailedStatus(state.cause)
        }
    }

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
     * @return The component instance, or null if not found
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> getComponent(type: Class<T>): T = components[type] as T

    /**
     * Create a provider control.
     *
     * @param provider Provider enum
     * @param options Configuration block for the control builder
     * @return ProviderControl instance
     */
    override fun createProviderControl(
        provider: Provider,
        options: (ControlBuilder.() -> Unit)
    ): ProviderControl {
        return ProviderControl.create(ctx, provider) {
            // this@FrameworkClient is required because `this` is the ControlBuilder here. A
            // provider with no configured scopes gets no setScopes call.
            val scopes = this@FrameworkClient.providers[provider]
            if (scopes != null) {
                this.setScopes(scopes)
            }
            // Runs after the configured scopes, so the caller's block can override them.
            options()
        }
    }

    override operator fun get(key: String): String {
        // clientId, secret and region in FrameworkApi all resolve through this lookup.
        return this.loader.lookup(key)
    }
}
