/*
 * Builds the SDK's dependency container from the Application and AirbridgeOption. When the SDK is
 * enabled, it also installs the event module and runs a one-time startup. initialize must run
 * first, because initModules, setUpOnce and shutdown all read the lateinit container, and reading
 * it earlier throws. shutdown closes every Closeable resolved from the container and removes the
 * installed event scope.
 */
package co.ab180.airbridge.internal

import android.app.Application
import android.content.Context
import co.ab180.airbridge.AirbridgeOption
import co.ab180.airbridge.internal.di.DiBinding
import co.ab180.airbridge.internal.di.DiContainer
import co.ab180.airbridge.internal.di.DiContainerFactory
import co.ab180.airbridge.internal.di.DiModuleFactory
import co.ab180.airbridge.internal.di.DiScope
import co.ab180.airbridge.internal.signature.SignatureGenerator
import co.ab180.airbridge.internal.startup.SdkStarter
import co.ab180.airbridge.internal.storage.database.EventDatabase
import co.ab180.airbridge.internal.storage.helper.DatabaseHelper
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

internal class DefaultSdkModule : SdkModule {
    /**
     * Set by the first setUpOnce and never cleared, not even by shutdown, so a later initModules
     * skips the setup.
     */
    private val started = AtomicBoolean(false)
    private lateinit var container: DiContainer
    /**
     * Kept so shutdown can uninstall exactly the module installed here; it is null before
     * initModules and after shutdown.
     */
    private var eventScope: DiScope? = null

    override fun initModules() {
        eventScope = DiModuleFactory.create(ModuleBindings(container.get())).also {
            container.install(it)
        }
        setUpOnce()
    }

    override fun initialize(application: Application, option: AirbridgeOption) {
        // The Application is bound both as Application and as Context, so either type resolves to
        // the same instance.
        container = DiContainerFactory.create {
            include(
                    DiModuleFactory.create {
                        bindings.add(DiBinding(Application::class.java, { application }))
                        bindings.add(DiBinding(Context::class.java, { application }))
                    },
                    DiModuleFactory.create {
                        bindings.add(DiBinding(AirbridgeOption::class.java, { option }))
                    }
            )
        }
        SdkLog.logger.setLevel(option.logLevel.androidLogLevel)
        // When the SDK is disabled, only the base container exists, and no event module, buffer
        // clearing or startup happens.
        if (option.isSdkEnabled) {
            initModules()
        }
    }

    // Only the first call does the one-time setup
    private fun setUpOnce() {
        // getAndSet reads and sets the flag in one atomic step, so two concurrent callers cannot
        // both run the setup.
        if (!started.getAndSet(true)) {
            val option = container.get<AirbridgeOption>()
            if (option.isResetEventBufferEnabled) {
                val database = container.get<EventDatabase>()
                with(database.writableDatabase) {
                    // A null where clause deletes every row of the event table.
                    delete("event", null, null)
                    close()
                }
                SdkLog.logger.log("Clear event packet storage")
            }
            SdkStarter.start(
                    container.get<Context>(),
                    container.get<DatabaseHelper>(),
                    "4.7.0"
            )
            if (option.isSDKSignatureSecretEnabled) {
                SignatureGenerator.setSecret(option.secretId, option.secretKey)
            }
        }
    }

    @Throws(IOException::class)
    override fun shutdown() {
        // An IOException from any close propagates and stops here, leaving eventScope installed.
        container.getAll<Closeable>().forEach { it.close() }
        eventScope?.let { container.uninstall(it) }
        eventScope = null
    }
}
