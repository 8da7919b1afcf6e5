package co.ab180.airbridge.internal.parser

import co.ab180.airbridge.internal.network.body.LogInfo
import co.ab180.airbridge.internal.network.model.GalaxyStoreReferrerDetails
import co.ab180.airbridge.internal.network.model.GoogleReferrerDetails
import co.ab180.airbridge.internal.network.model.HuaweiStoreReferrerDetails
import co.ab180.airbridge.internal.network.model.InstallReferrerData
import co.ab180.airbridge.internal.network.model.LocationInfo
import co.ab180.airbridge.internal.network.model.MetaInstallReferrerData
import co.ab180.airbridge.internal.network.model.NetworkInfo
import co.ab180.airbridge.internal.network.model.OneStoreReferrerDetails
import co.ab180.airbridge.internal.parser.serialization.BaseJsonParser
import co.ab180.airbridge.internal.parser.serialization.GalaxyStoreReferrerDetailsParser
import co.ab180.airbridge.internal.parser.serialization.GoogleReferrerDetailsParser
import co.ab180.airbridge.internal.parser.serialization.HuaweiReferrerDetailsParser
import co.ab180.airbridge.internal.parser.serialization.HuaweiStoreReferrerDetailsParser
import co.ab180.airbridge.internal.parser.serialization.InstallReferrerDataParser
import co.ab180.airbridge.internal.parser.serialization.LocationInfoParser
import co.ab180.airbridge.internal.parser.serialization.LogInfoParser
import co.ab180.airbridge.internal.parser.serialization.MetaInstallReferrerDataParser
import co.ab180.airbridge.internal.parser.serialization.NetworkInfoParser
import co.ab180.airbridge.internal.parser.serialization.OneStoreReferrerDetailsParser
import co.ab180.airbridge.internal.thirdparty.huawei.installreferrer.ReferrerDetails
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** Finds the JSON parser of a model type: registered here, or named by the type's [RuleWith]. */
internal object ParserRegistry {
    class ParserFactory(val parser: BaseJsonParser<*>?)

    private val factories: MutableMap<Class<*>, ParserFactory> = ConcurrentHashMap()

    init {
        register(GoogleReferrerDetails::class.java, GoogleReferrerDetailsParser())
        register(GalaxyStoreReferrerDetails::class.java, GalaxyStoreReferrerDetailsParser())
        register(HuaweiStoreReferrerDetails::class.java, HuaweiStoreReferrerDetailsParser())
        register(ReferrerDetails::class.java, HuaweiReferrerDetailsParser())
        register(InstallReferrerData::class.java, InstallReferrerDataParser())
        register(LocationInfo::class.java, LocationInfoParser())
        register(LogInfo::class.java, LogInfoParser())
        register(MetaInstallReferrerData::class.java, MetaInstallReferrerDataParser())
        register(NetworkInfo::class.java, NetworkInfoParser())
        @Suppress("DEPRECATION")
        register(OneStoreReferrerDetails::class.java, OneStoreReferrerDetailsParser())
    }

    private fun <T> register(type: Class<T>, parser: BaseJsonParser<T>) {
        factories[type] = ParserFactory(parser)
    }

    fun findFactory(type: Class<*>): ParserFactory? = factories[type] ?: type.getAnnotation(RuleWith::class.java)?.let {
        ParserFactory(it.value.java.getDeclaredConstructor().newInstance() as? BaseJsonParser<*>).also { factory ->
            factories[type] = factory
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun serialize(obj: Any): JSONObject? =
        (findFactory(obj.javaClass)?.parser as? BaseJsonParser<Any>)?.toJson(obj)
}
