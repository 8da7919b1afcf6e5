/*
 * Builds an AdIdInfo from the advertising ID and limit-ad-tracking flag reported by an
 * AdIdentityClient, or yields null. close hands release of the client to the LazyClient.
 */
package co.ab180.airbridge.internal.data.store

import android.content.Context
import co.ab180.airbridge.internal.client.google.adid.AdIdentityClient
import co.ab180.airbridge.internal.util.ReferrerValidator
import co.ab180.airbridge.internal.data.model.AdIdInfo

internal class AdIdentitySource(context: Context): InfoSource<AdIdInfo> {
    private val provider = LazyClient { AdIdentityClient(context) }

    override suspend fun fetch(): AdIdInfo? {
        val adInfo = provider.get() ?: return null

        val adid = adInfo.advertisingId()
        // check adid is valid
        if (adid == null || !ReferrerValidator.isValid(adid)) {
            return null
        }

        return AdIdInfo(adid, adInfo.isLimitAdTrackingEnabled())
    }

    override fun close() {
        provider.close()
    }
}
