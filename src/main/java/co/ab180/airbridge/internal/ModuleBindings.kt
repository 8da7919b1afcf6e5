package co.ab180.airbridge.internal

import android.content.Context
import co.ab180.airbridge.internal.di.DiBinding
import co.ab180.airbridge.internal.di.DiModuleBuilder
import co.ab180.airbridge.internal.referrer.Attribution
import co.ab180.airbridge.internal.referrer.DeepLink
import co.ab180.airbridge.internal.referrer.DeviceId
import co.ab180.airbridge.internal.referrer.LogRecord
import co.ab180.airbridge.internal.referrer.ReferrerAndAdIdProvider
import co.ab180.airbridge.internal.security.Signer
import co.ab180.airbridge.internal.storage.EventRepository
import co.ab180.airbridge.internal.storage.database.EventDatabase
import co.ab180.airbridge.internal.storage.helper.DatabaseHelper
import co.ab180.airbridge.internal.util.JsonParser
import co.ab180.airbridge.internal.util.ThreadPool

/** The SDK's modules: binds each type to its factory in the scope being built. */
internal class ModuleBindings(private val context: Context) : (DiModuleBuilder) -> Unit {
    override fun invoke(module: DiModuleBuilder) {
        SdkLog.logger.log("Bind modules for ${context.packageName}")
        with(module.bindings) {
            add(DiBinding(Attribution::class.java, AttributionFactory))
            add(DiBinding(Clock::class.java, ClockFactory))
            add(DiBinding(Config::class.java, ConfigFactory))
            add(DiBinding(DatabaseHelper::class.java, DatabaseHelperFactory))
            add(DiBinding(DeepLink::class.java, DeepLinkFactory))
            add(DiBinding(DeviceId::class.java, DeviceIdFactory))
            add(DiBinding(DeviceInfo::class.java, DeviceInfoFactory))
            add(DiBinding(EventDatabase::class.java, EventDatabaseFactory(module.scope)))
            add(DiBinding(EventQueue::class.java, EventQueueFactory))
            add(DiBinding(EventRepository::class.java, EventRepositoryFactory(module.scope)))
            add(DiBinding(JsonParser::class.java, JsonParserFactory))
            add(DiBinding(LogRecord::class.java, LogRecordFactory))
            add(DiBinding(NetworkClient::class.java, NetworkClientFactory))
            add(DiBinding(PreferenceStore::class.java, PreferenceStoreFactory))
            add(DiBinding(Session::class.java, SessionFactory))
            add(DiBinding(Signer::class.java, SignatureFactory))
            add(DiBinding(ThreadPool::class.java, ThreadPoolFactory))
            add(DiBinding(ReferrerAndAdIdProvider::class.java, TrackerFactory))
        }
    }
}
