/*
 * Follows the same flow as the AdIdentityClient source but reads from an AdvertisingIdReader.
 * fetch wraps the reported ID and limit-ad-tracking flag in AdIdInfo or returns null, and close
 * passes to the LazyClient.
 */
package co.ab180.airbridge.internal.data.store

import android.content.Context
import co.ab180.airbridge.internal.client.device.adid.AdvertisingIdReader
import co.ab180.airbridge.internal.util.ReferrerValidator
import co.ab180.airbridge.internal.data.model.AdIdInfo

internal class AdvertisingIdSource(context: Context): InfoSource<AdIdInfo> {
    private val provider = LazyClient { AdvertisingIdReader(context) }

    override suspend fun fetch(): AdIdInfo? {
        // A null from the LazyClient ends fetch before any ID is read, so no validation runs in
        // that case.
        val advertisingIdInfo = provider.get() ?: return null

        val adid = advertisingIdInfo.advertisingId()
        // check adid is valid
        if (adid == null || !ReferrerValidator.isValid(adid)) {
            return null
        }

        return AdIdInfo(adid, advertisingIdInfo.isLimitAdTrackingEnabled())
    }

    override fun close() {
        provider.close()
    }
}
