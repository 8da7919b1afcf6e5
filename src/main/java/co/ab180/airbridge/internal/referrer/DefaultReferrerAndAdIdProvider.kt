/*
 * Builds install referrer details and advertising ID info by opening one data-store source per
 * call and copying what it fetches into the shared ReferrerDetails or AdvertisingIdInfo types. The
 * Context and AirbridgeOption both come from ServiceLocator, and only the Meta path reads the
 * option. Referrer methods return null when their source yields nothing. Both advertising ID
 * methods fill in defaults instead. No state is kept between calls, so the methods have no
 * required order.
 */
package co.ab180.airbridge.internal.referrer

import android.content.Context
import co.ab180.airbridge.AirbridgeOption
import co.ab180.airbridge.common.AdvertisingIdInfo
import co.ab180.airbridge.common.ReferrerDetails
import co.ab180.airbridge.internal.di.ServiceLocator
import co.ab180.airbridge.internal.data.store.AdIdentitySource
import co.ab180.airbridge.internal.data.store.AdvertisingIdSource
import co.ab180.airbridge.internal.data.store.AppSetIdSource
import co.ab180.airbridge.internal.data.store.HuaweiReferrerSource
import co.ab180.airbridge.internal.data.store.MetaInstallReferrerClient
import co.ab180.airbridge.internal.data.store.ReferrerRecordSource

internal class DefaultReferrerAndAdIdProvider : ReferrerAndAdIdProvider {
    /**
     * Resolved from ServiceLocator through property delegation and passed to every source
     * constructed below.
     */
    private val context: Context by ServiceLocator.resolve(Context::class.java)
    /**
     * Read only by fetchMetaReferrerDetails, which passes its facebookAppId to
     * MetaInstallReferrerClient.
     */
    private val airbridgeOption: AirbridgeOption by ServiceLocator.resolve(AirbridgeOption::class.java)

    override suspend fun fetchGoogleReferrerDetails(): ReferrerDetails? {
        return AppSetIdSource(context).use { appSetIdSource ->
            val appSetIdInfo = appSetIdSource.fetch() ?: return null
            ReferrerDetails(
                referrerUrl = appSetIdInfo.installReferrer,
                clickTime = appSetIdInfo.referrerClickTimeSeconds,
                installBeginTime = appSetIdInfo.installBeginTimeSeconds
            )
        }
    }

    override suspend fun fetchHuaweiReferrerDetails(): ReferrerDetails? {
        return HuaweiReferrerSource(context).use { huaweiReferrerSource ->
            val huaweiReferrerInfo = huaweiReferrerSource.fetch() ?: return null
            ReferrerDetails(
                referrerUrl = huaweiReferrerInfo.installReferrer,
                clickTime = huaweiReferrerInfo.referrerClickTimeSeconds,
                installBeginTime = huaweiReferrerInfo.installBeginTimeSeconds
            )
        }
    }

    override suspend fun fetchGalaxyStoreReferrerDetails(): ReferrerDetails? {
        return ReferrerRecordSource(context).use { referrerRecordSource ->
            val referrerRecordInfo = referrerRecordSource.fetch() ?: return null
            ReferrerDetails(
                referrerUrl = referrerRecordInfo.installReferrer,
                clickTime = referrerRecordInfo.referrerClickTimeSeconds,
                installBeginTime = referrerRecordInfo.installBeginTimeSeconds
            )
        }
    }

    override suspend fun fetchMetaReferrerDetails(): ReferrerDetails? {
        return MetaInstallReferrerClient(context, airbridgeOption.facebookAppId).use { metaInstallReferrerSource ->
            val metaInstallReferrerInfo = metaInstallReferrerSource.fetch() ?: return null
            // When the Meta client reports an error, it is thrown as an Exception rather than
            // returned, so callers must catch it. Otherwise a missing referrer becomes an empty
            // string and missing times become 0L.
            if (metaInstallReferrerInfo.error != null) {
                throw Exception(metaInstallReferrerInfo.error)
            } else {
                ReferrerDetails(
                    referrerUrl = metaInstallReferrerInfo.installReferrer ?: "",
                    clickTime = metaInstallReferrerInfo.installBeginTimeSeconds ?: 0L,
                    installBeginTime = metaInstallReferrerInfo.installBeginTimeSeconds ?: 0L
                )
            }
        }
    }

    override suspend fun fetchAdvertisingIdInfo(): AdvertisingIdInfo? {
        return AdvertisingIdSource(context).use { advertisingIdSource ->
            val advertisingIdInfo = advertisingIdSource.fetch()
            AdvertisingIdInfo(
                advertisingId = advertisingIdInfo?.advertisingId ?: "",
                isLimitAdTrackingEnabled = advertisingIdInfo?.isLimitAdTrackingEnabled ?: false
            )
        }
    }

    override suspend fun fetchFallbackAdvertisingIdInfo(): AdvertisingIdInfo? {
        return AdIdentitySource(context).use { adIdentitySource ->
            val adIdentityInfo = adIdentitySource.fetch()
            AdvertisingIdInfo(
                advertisingId = adIdentityInfo?.advertisingId ?: "",
                isLimitAdTrackingEnabled = adIdentityInfo?.isLimitAdTrackingEnabled ?: false
            )
        }
    }
}
