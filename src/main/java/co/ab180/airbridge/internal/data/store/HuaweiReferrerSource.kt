/*
 * Fetches Huawei install referrer data on the IO dispatcher. It asks the client behind provider
 * first, then falls back to an app market content provider queried with this app's package name.
 * Both paths build the same info type, and any exception yields null.
 */
package co.ab180.airbridge.internal.data.store

import android.content.Context
import android.net.Uri
import co.ab180.airbridge.internal.data.model.HuaweiInstallReferrerInfo
import co.ab180.airbridge.internal.thirdparty.huawei.installreferrer.HuaweiReferrerClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HuaweiReferrerSource(context: Context) : InfoSource<HuaweiInstallReferrerInfo> {
    private val context = context.applicationContext
    private val provider = LazyClient { HuaweiReferrerClient(context) }

    override suspend fun fetch(): HuaweiInstallReferrerInfo? {
        return withContext(Dispatchers.IO) {
            // The provider query runs only when the client path returns null, including after it
            // caught an exception.
            queryInstallClient() ?: queryHuaweiProvider()
        }
    }

    override fun close() {
        provider.close()
    }

    private suspend fun queryInstallClient(): HuaweiInstallReferrerInfo? {
        return withContext(Dispatchers.IO) {
            try {
                val referrerDetails = provider.get() ?: return@withContext null

                val referrer = referrerDetails.installReferrer ?: return@withContext null
                // Integer division turns milliseconds into whole seconds, e.g. 12345 ms becomes
                // 12; a missing timestamp gives 0.
                val referrerClickTime =
                    (referrerDetails.referrerClickTimestampMillis ?: 0L) / 1000L
                val appInstallTime = (referrerDetails.installBeginTimestampMillis ?: 0L) / 1000L

                HuaweiInstallReferrerInfo(referrer, referrerClickTime, appInstallTime)
            } catch (e: Exception) {
                null
            }
        }
    }

    private suspend fun queryHuaweiProvider(): HuaweiInstallReferrerInfo? {
        return withContext(Dispatchers.IO) {
            val uri = Uri.parse("content://com.huawei.appmarket.commondata/item/5")
            val selectionArgs = arrayOf(context.packageName)

            try {
                // A null cursor makes the whole result null.
                context.contentResolver.query(uri, null, null, selectionArgs, null)?.use { cursor ->
                    cursor.moveToFirst()

                    // Columns are read by position: referrer, click time, then install time.
                    val referrer = cursor.getString(0)
                    // Provider values are parsed as given, with no division by 1000; a non-numeric
                    // string throws, so the result becomes null.
                    val referrerClickTime = cursor.getString(1)?.toLong() ?: 0L
                    val appInstallTime = cursor.getString(2)?.toLong() ?: 0L

                    HuaweiInstallReferrerInfo(referrer, referrerClickTime, appInstallTime)
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
