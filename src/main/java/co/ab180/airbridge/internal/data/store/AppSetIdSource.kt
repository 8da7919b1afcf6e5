/*
 * Gathers seven values from an AppSetIdClient into an AppSetIdInfo on the IO dispatcher. It
 * returns null when the client or its installReferrer value is absent, or when any client call
 * throws. close passes release of the client to the LazyClient.
 */
package co.ab180.airbridge.internal.data.store

import android.content.Context
import co.ab180.airbridge.internal.client.google.appset.AppSetIdClient
import co.ab180.airbridge.internal.data.model.AppSetIdInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AppSetIdSource(context: Context) : InfoSource<AppSetIdInfo> {
    private val provider = LazyClient { AppSetIdClient(context) }

    override suspend fun fetch(): AppSetIdInfo? {
        return withContext(Dispatchers.IO) {
            try {
                // return@withContext leaves only the withContext block, which then yields null as
                // fetch's result.
                val playReferrer = provider.get() ?: return@withContext null
                val installReferrer = playReferrer.installReferrer() ?: return@withContext null

                AppSetIdInfo(
                    installReferrer,
                    playReferrer.referrerClickTimestampSeconds(),
                    playReferrer.installBeginTimestampSeconds(),
                    playReferrer.referrerClickTimestampServerSeconds(),
                    playReferrer.installBeginTimestampServerSeconds(),
                    playReferrer.installVersion(),
                    playReferrer.googlePlayInstant()
                )
            } catch (e: Exception) {
                // An Exception from any getter, even after installReferrer succeeded, becomes null
                // rather than a partly filled AppSetIdInfo.
                null
            }
        }
    }

    override fun close() {
        provider.close()
    }
}
