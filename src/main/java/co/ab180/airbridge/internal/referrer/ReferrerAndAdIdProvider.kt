/*
 * Declares suspend fetches of install referrer details from four sources and of primary and
 * fallback advertising ID info, each typed to allow a null result.
 */
package co.ab180.airbridge.internal.referrer

import co.ab180.airbridge.common.AdvertisingIdInfo
import co.ab180.airbridge.common.ReferrerDetails

internal interface ReferrerAndAdIdProvider {
    suspend fun fetchGoogleReferrerDetails(): ReferrerDetails?

    suspend fun fetchHuaweiReferrerDetails(): ReferrerDetails?

    suspend fun fetchGalaxyStoreReferrerDetails(): ReferrerDetails?

    suspend fun fetchMetaReferrerDetails(): ReferrerDetails?

    suspend fun fetchAdvertisingIdInfo(): AdvertisingIdInfo?

    suspend fun fetchFallbackAdvertisingIdInfo(): AdvertisingIdInfo?
}
