package co.ab180.airbridge.internal.client.device.adid

import android.content.Context
import android.provider.Settings
import co.ab180.airbridge.internal.data.store.InfoSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Advertising id kept in the device's secure settings (TV devices without Play services, e.g. Fire OS). */
internal class AdvertisingIdReader(context: Context) : InfoSource<AdvertisingIdReader.DeviceAdId> {
    private val context = context.applicationContext

    /** [advertisingId] the advertising id, [isLimitAdTrackingEnabled] whether ad tracking is limited. */
    class DeviceAdId(private val id: String?, private val limitAdTracking: Boolean) {
        fun advertisingId(): String? = id

        fun isLimitAdTrackingEnabled(): Boolean = limitAdTracking
    }

    override suspend fun fetch(): DeviceAdId? = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val id = Settings.Secure.getString(resolver, "advertising_id") ?: return@withContext null
        DeviceAdId(id, Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0)
    }

    override fun close() {}
}
