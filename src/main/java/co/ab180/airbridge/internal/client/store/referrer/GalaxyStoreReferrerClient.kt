package co.ab180.airbridge.internal.client.store.referrer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.ab180.airbridge.internal.client.BoundService
import co.ab180.airbridge.internal.data.store.InfoSource
import co.ab180.airbridge.internal.referrer.samsung.service.InstallReferrerAgentResultCallback
import co.ab180.airbridge.internal.referrer.samsung.service.SamsungInstallReferrerAgent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Galaxy Store install referrer, asked of the store's referrer agent, which answers through a callback. */
internal class GalaxyStoreReferrerClient(context: Context) : InfoSource<GalaxyStoreReferrerClient.StoreReferrer> {
    private val context = context.applicationContext
    private val service = BoundService(
        context,
        Intent("com.sec.android.app.samsungapps.lib.InstallReferrerAgent").setPackage("com.sec.android.app.samsungapps")
    )

    /** The store's answer: referrer, click time and install-begin time in seconds. */
    class StoreReferrer(private val bundle: Bundle) {
        fun installReferrer(): String? = bundle.getString("install_referrer")

        fun referrerClickTimestampSeconds(): Long = bundle.getLong("referrer_click_timestamp_seconds")

        fun installBeginTimestampSeconds(): Long = bundle.getLong("install_begin_timestamp_seconds")
    }

    override suspend fun fetch(): StoreReferrer? = withContext(Dispatchers.IO) {
        val binder = service.connect() ?: return@withContext null
        val results = LinkedBlockingQueue<Bundle>(1)
        val request = Bundle().apply { putString("package_name", context.packageName) }
        SamsungInstallReferrerAgent(binder).requestInstallReferrer(request, object : InstallReferrerAgentResultCallback() {
            override fun onResult(result: Bundle?) {
                result?.let { results.offer(it) }
            }
        })
        results.poll(RESULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)?.let { StoreReferrer(it) }
    }

    override fun close() {
        service.close()
    }

    companion object {
        private const val RESULT_TIMEOUT_SECONDS = 3L
    }
}
