/*
 * Reads a Galaxy Store install referrer and its click and install-begin timestamps from a
 * GalaxyStoreReferrerClient on the IO dispatcher. It gives null when the client or referrer is
 * absent, or when a call throws. close passes to the LazyClient.
 */
package co.ab180.airbridge.internal.data.store

import android.content.Context
import co.ab180.airbridge.internal.client.store.referrer.GalaxyStoreReferrerClient
import co.ab180.airbridge.internal.data.model.GalaxyStoreInstallReferrerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReferrerRecordSource(context: Context) : InfoSource<GalaxyStoreInstallReferrerInfo> {
    private val provider = LazyClient { GalaxyStoreReferrerClient(context) }

    override suspend fun fetch(): GalaxyStoreInstallReferrerInfo? {
        return withContext(Dispatchers.IO) {
            try {
                val record = provider.get() ?: return@withContext null
                val referrer = record.installReferrer() ?: return@withContext null
                GalaxyStoreInstallReferrerInfo(referrer, record.referrerClickTimestampSeconds(), record.installBeginTimestampSeconds())
            } catch (e: Exception) {
                // Only Exception subclasses are turned into null here; a thrown Error still
                // propagates out of fetch.
                null
            }
        }
    }

    override fun close() {
        provider.close()
    }
}
