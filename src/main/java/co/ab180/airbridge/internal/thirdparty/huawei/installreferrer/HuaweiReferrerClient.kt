package co.ab180.airbridge.internal.thirdparty.huawei.installreferrer

import android.content.Context
import android.content.Intent
import co.ab180.airbridge.internal.client.BoundService
import co.ab180.airbridge.internal.data.store.InfoSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Huawei install referrer, read from the HMS channel-info service. */
internal class HuaweiReferrerClient(context: Context) : InfoSource<ReferrerDetails> {
    private val service = BoundService(
        context,
        Intent("com.huawei.android.hms.CHANNEL_SERVICE").setPackage("com.huawei.hwid")
    )

    override suspend fun fetch(): ReferrerDetails? = withContext(Dispatchers.IO) {
        val binder = service.connect() ?: return@withContext null
        val channelInfo = HuaweiChannelInfoService(binder).channelInfo ?: return@withContext null
        val json = JSONObject(channelInfo)
        ReferrerDetails(
            json.optString("channelInfo").takeIf { it.isNotEmpty() },
            json.optLong("clickTimestamp"),
            json.optLong("installTimestamp")
        )
    }

    override fun close() {
        service.close()
    }
}
