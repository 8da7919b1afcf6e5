package co.ab180.airbridge.internal.client.google.appset

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.ab180.airbridge.internal.client.BoundService
import co.ab180.airbridge.internal.data.store.InfoSource
import co.ab180.airbridge.internal.referrer.google.service.GoogleInstallReferrerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Google Play install referrer, read from the Play Store's referrer service. */
internal class AppSetIdClient(context: Context) : InfoSource<AppSetIdClient.PlayReferrer> {
    private val context = context.applicationContext
    private val service = BoundService(
        context,
        Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(
            ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        )
    )

    /** The Play Store's answer, read by key. */
    class PlayReferrer(private val bundle: Bundle) {
        fun installReferrer(): String? = bundle.getString("install_referrer")

        fun referrerClickTimestampSeconds(): Long = bundle.getLong("referrer_click_timestamp_seconds")

        fun installBeginTimestampSeconds(): Long = bundle.getLong("install_begin_timestamp_seconds")

        fun referrerClickTimestampServerSeconds(): Long = bundle.getLong("referrer_click_timestamp_server_seconds")

        fun installBeginTimestampServerSeconds(): Long = bundle.getLong("install_begin_timestamp_server_seconds")

        fun installVersion(): String? = bundle.getString("install_version")

        fun googlePlayInstant(): Boolean = bundle.getBoolean("google_play_instant")
    }

    override suspend fun fetch(): PlayReferrer? = withContext(Dispatchers.IO) {
        val binder = service.connect() ?: return@withContext null
        val request = Bundle().apply { putString("package_name", context.packageName) }
        GoogleInstallReferrerService(binder).getInstallReferrer(request)?.let { PlayReferrer(it) }
    }

    override fun close() {
        service.close()
    }
}
