package com.alsavik.framework.core

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import app.async.AppPreferences
import app.async.BannerManager
import app.async.ConfigDsl
import app.async.ErrorCode
import app.async.MonitorContainer
import app.async.Monitorable
import app.async.ScriptLoader
import app.async.SettingsStore
import app.core.Environment
import app.device.ActivityLifecycle
import app.device.DeviceIdProvider
import app.log.LogTags
import app.eg.StatusChecker
import app.notify.FcmTokenManager
import app.notify.PushNotifier
import app.purchase.model.Provider
import app.purchase.store.StoreClient
import app.script.applyScript
import app.session.SessionManager
import app.session.SessionStore
import app.session.SessionProvider
import app.trace.CrashReporter
import app.trace.CrashReporterFactory
import app.trace.TraceReporter

/**
 * Framework initializer.
 *
 * Orchestrates the complete framework initialization process
 * from configuration loading through component initialization.
 *
 * This object is internal and should not be used directly outside
 * of the framework core package.
 */
internal object FrameworkInitializer {

    /**
     * Rejects only zero-length values; a value of " " passes.
     */
    private fun checkNotEmpty(value: String, message: String) {
        if (value.length == 0) {
            throw ErrorCode.CLIENT_INITIALIZING_FAIL.toException(message)
        }
    }

    /**
     * Runs block during construction. The block must assign [loader], or reading builder.loader
     * throws UninitializedPropertyAccessException.
     */
    internal class InitBuilder(
        context: Context,
        block: (InitBuilder.(ConfigDsl) -> Unit)
    ) {
        lateinit var loader: ScriptLoader

        /**
         * Kept as pairs. Duplicate keys collapse when converted with mapOf, and the last entry
         * wins.
         */
        val components: ArrayList<Pair<Class<*>, Any>> = ArrayList<Pair<Class<*>, Any>>()
        val providers: ArrayList<Pair<Provider, Array<String>>> = ArrayList<Pair<Provider, Array<String>>>()

        init {
            // If configuration loading throws, the builder is never constructed.
            block(FrameworkInitializer.loadConfiguration(context))
        }
    }

    /**
     * Create the core service instances.
     *
     * @param context Application context
     * @param cfg Loaded configuration
     * @return Map of class to service instance mappings
     */
    fun createServices(context: Context, cfg: ConfigDsl): Map<Class<*>, Any> {
        val map = HashMap<Class<*>, Any>()

        // Computed separately from FrameworkClient.deviceId but with the same format.
        val deviceId =
            context.applicationContext.let { ctx ->
                DeviceIdProvider.getDeviceId(
                    ctx
                )
            }.toString() + "@android"

        map[CrashReporterFactory::class.java] = CrashReporterFactory.create(
            cfg.core.reporter.endpoint, context, deviceId
        )

        map[FcmTokenManager::class.java] = FcmTokenManager(context)
        // Stored under SessionStore. The initializer later casts this value to MonitorContainer.
        map[SessionStore::class.java] = SessionProvider(context.applicationContext)
        map[SettingsStore::class.java] =
                SettingsStore(context.applicationContext)
        map[BannerManager::class.java] = BannerManager(
            context.applicationContext
        )
        map[AppPreferences::class.java] = AppPreferences(
            context.applicationContext
        )

        // HashMap order is unspecified, so components and monitors are not added in the order
        // written above.
        return map
    }

    /**
     * Load and validate the client configuration.
     *
     * @param context Application context
     * @return Loaded configuration
     * @throws Throwable From [ErrorCode.CLIENT_INITIALIZING_FAIL] if any required configuration is missing
     */
    fun loadConfiguration(context: Context): ConfigDsl {
        val loader = ConfigLoader(context)
        val config = loader.loadConfig()
        applyConfigScript(context)

        // Validate required configurations
        this.checkNotEmpty(
            config.client.appId,
            "Check configurations : app id is empty!!"
        )
        // Checks stop at the first empty value, so one failure reports only one field.
        this.checkNotEmpty(
            config.client.clientId,
            "Check configurations : client id is empty!!"
        )
        this.checkNotEmpty(
            config.client.secret,
            "Check configurations : app secret is empty!!"
        )
        this.checkNotEmpty(
            config.client.version,
            "Check configurations : version is empty!!"
        )

        return config
    }

    /**
     * Apply configuration script if provided in AndroidManifest.
     *
     * Looks for the config script class specified in the manifest
     * and instantiates it to register custom configurations.
     *
     * @param context Application context
     */
    fun applyConfigScript(context: Context): ConfigurationScript? {
        // Look for config script class in AndroidManifest
        val applicationInfo = context.packageManager
            .getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )

        // Nothing is applied when the manifest has no meta-data or no such key.
        applicationInfo?.metaData?.getString("com.alsavik.framework.init.config")?.let { className ->
            // Try to load the config script class
            @Suppress("UNCHECKED_CAST")
            val kclass = try {
                context.classLoader.loadClass(className) as Class<ConfigurationScript>
            } catch (e: ClassNotFoundException) {
                // A missing class is logged and skipped, and initialization continues.
                Log.e(LogTags.TAG, "Could not find context config class : " + className)
                null
            }
            if (kclass != null) {
                // Needs a public no-arg constructor. Otherwise getConstructor throws
                // NoSuchMethodException, which is not caught.
                applyScript(
                    kclass.getConstructor().newInstance()
                )
            }
        }

        return null
    }

    /**
     * Initialize the framework.
     *
     * This is the main entry point for framework initialization.
     * Performs the following steps:
     * 1. Load and validate the configuration
     * 2. Create all service instances and the script loader
     * 3. Create the FrameworkClient
     * 4. Register lifecycle callbacks and hand the client to the framework modules
     * 5. Install the default uncaught exception handler
     *
     * @param context Application context
     * @return Initialized FrameworkClient
     */
    fun initialize(context: Context): FrameworkClient {
        // The block runs inside the InitBuilder constructor with the builder as `this`.
        val builder = InitBuilder(context) { cfg: ConfigDsl ->
            for (data in cfg.core.providers) {
                // If a provider appears twice, its last scopes win.
                this.providers.add(data.provider to data.scopes)
            }

            val map = createServices(
                context = context,
                cfg = cfg
            )
            // Throws ClassCastException if the SessionStore entry is not a MonitorContainer.
            @Suppress("UNCHECKED_CAST")
            val container =
                map[SessionStore::class.java] as MonitorContainer<SessionStore>
            val prefs: AppPreferences = map[AppPreferences::class.java] as AppPreferences

            for ((key, value) in map) {
                this.components.add(key to value)

                // Every Monitorable component is registered with the session container. This
                // includes the container itself if it is Monitorable.
                val monitorable = value as? Monitorable
                monitorable?.let {
                    container.addMonitor(it)
                }
            }

            // The loader language comes from the stored preference locale.
            this.loader = ScriptLoader(cfg, prefs.locale.language)
        }

        // The constructor already calls loader.load(), so the first load runs before any module
        // below receives the client.
        val client = FrameworkClient(
            ctx = context,
            loader = builder.loader,
            components = mapOf(*builder.components.toTypedArray()),
            providers = mapOf(*builder.providers.toTypedArray())
        )

        // Assumes applicationContext is an Application; otherwise the cast throws
        // ClassCastException.
        ActivityLifecycle.register(
            application = context.applicationContext as Application
        )
        SessionManager.install(client)
        StoreClient.install(client, context)
        StatusChecker.install(client)
        PushNotifier.install(client, context)
        Environment.install(client)
        TraceReporter.install(client)
        // Replaces any previously installed default handler and is set only after all modules have
        // the client.
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter(client))

        return client
    }
}
