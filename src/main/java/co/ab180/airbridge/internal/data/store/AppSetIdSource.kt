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
                val appSetIdInfo = provider.get() ?: return@withContext null
                val appsetId = appSetIdInfo.d() ?: return@withContext null

                AppSetIdInfo(
                    appsetId,
                    appSetIdInfo.f(),
                    appSetIdInfo.g(),
                    appSetIdInfo.b(),
                    appSetIdInfo.c(),
                    appSetIdInfo.a(),
                    appSetIdInfo.e()
                )
            } catch (e: Exception) {
                null
            }
        }
    }

    override fun close() {
        provider.close()
    }
}
