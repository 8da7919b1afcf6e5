package co.ab180.airbridge.internal.client.google.adid

import android.content.Context
import co.ab180.airbridge.internal.data.store.InfoSource
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Google advertising id through Play services. */
internal class AdIdentityClient(context: Context) : InfoSource<AdIdentityClient.AdIdentity> {
    private val context = context.applicationContext

    /** [advertisingId] the advertising id, [isLimitAdTrackingEnabled] whether ad tracking is limited. */
    class AdIdentity(private val id: String?, private val limitAdTracking: Boolean) {
        fun advertisingId(): String? = id

        fun isLimitAdTrackingEnabled(): Boolean = limitAdTracking
    }

    override suspend fun fetch(): AdIdentity? = withContext(Dispatchers.IO) {
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            AdIdentity(info.id, info.isLimitAdTrackingEnabled)
        } catch (e: Exception) {
            null
        }
    }

    override fun close() {}
}
