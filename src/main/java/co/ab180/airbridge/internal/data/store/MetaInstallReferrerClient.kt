package co.ab180.airbridge.internal.data.store

import android.content.Context
import android.net.Uri
import co.ab180.airbridge.internal.data.model.MetaInstallReferrerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the Meta install referrer from the content providers of the Facebook and Instagram apps. */
internal class MetaInstallReferrerClient(context: Context, private val facebookAppId: String?) :
    InfoSource<MetaInstallReferrerInfo> {
    private val context = context.applicationContext

    override suspend fun fetch(): MetaInstallReferrerInfo? {
        val appId = facebookAppId?.takeIf { it.isNotEmpty() } ?: return null
        return withContext(Dispatchers.IO) {
            try {
                PROVIDERS.firstNotNullOfOrNull { query(Uri.parse("content://$it/$appId")) }
            } catch (e: Exception) {
                MetaInstallReferrerInfo(null, null, null, e.message ?: e.javaClass.name)
            }
        }
    }

    private fun query(uri: Uri): MetaInstallReferrerInfo? {
        val projection = arrayOf("install_referrer", "is_ct", "actual_timestamp")
        return context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) {
                return null
            }
            val referrer = cursor.getString(cursor.getColumnIndexOrThrow("install_referrer")) ?: return null
            MetaInstallReferrerInfo(
                referrer,
                cursor.getLong(cursor.getColumnIndexOrThrow("actual_timestamp")),
                cursor.getInt(cursor.getColumnIndexOrThrow("is_ct")) == 1,
                null
            )
        }
    }

    override fun close() {}

    companion object {
        private val PROVIDERS = listOf(
            "com.facebook.katana.provider.InstallReferrerProvider",
            "com.instagram.contentprovider.InstallReferrerProvider",
            "com.facebook.lite.provider.InstallReferrerProvider"
        )
    }
}
