/*
 * Supplies the device advertising id and its limit-ad-tracking flag, kept in preferences together
 * with the time of the last lookup. If that lookup is under five minutes old, fetchAdId hands back
 * the stored values at once. Otherwise one dispatcher task queries Google Play services and stores
 * the result through postToMain. A second task waits up to five seconds on a shared latch, then
 * posts the callback with whatever is stored. A failed lookup keeps the previous id and flag but
 * still refreshes the timestamp.
 */
package com.kakao.ad.advertising

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.kakao.ad.common.PreferenceStore
import com.kakao.ad.common.ThreadDispatcher
import com.kakao.ad.logging.Logger
import com.kakao.ad.reporting.ErrorReporter
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal object AdvertisingIdHelper {
    /**
     * Reads as 0 when never stored, so the first call sees a huge offset and runs a lookup.
     */
    private var cachedTimeMillis: Long
        get() = PreferenceStore.preferences.get(KEY_ADID_TIME, 0L)
        set(value) = PreferenceStore.preferences.put(KEY_ADID_TIME, value)

    /**
     * Defaults to true, so an unknown state reports tracking as limited.
     */
    private var isLimited: Boolean
        get() = PreferenceStore.preferences.get(KEY_ADID_LIMITED, true)
        set(value) = PreferenceStore.preferences.put(KEY_ADID_LIMITED, value)

    /**
     * Stays null until some lookup succeeds.
     */
    private var adid: String?
        get() = PreferenceStore.preferences.get(KEY_ADID, null)
        set(value) = PreferenceStore.preferences.put(KEY_ADID, value)

    fun fetchAdId(context: Context, callback: (String?, Boolean) -> Unit) {
        val now = System.currentTimeMillis()
        val offset = now - cachedTimeMillis
        val timeout = 5L

        // A negative offset means the stored time lies in the future, and it is treated as stale
        // too. For example, a lookup 3 minutes ago gives 180000, under 300000, so the cached
        // values are used.
        if (0 > offset || MINUTES_5 < offset) {
            // Counted down only after the results are written, which tells the waiting task that
            // stored values are current.
            val latch = CountDownLatch(1)
            ThreadDispatcher.dispatcher.post {
                /**
                 * On a device without Google Play services the API class is missing,
                 * so the advertising id is not available.
                 */
                val adInfo = try {
                    val start = SystemClock.elapsedRealtime()
                    AdvertisingIdClient.getAdvertisingIdInfo(context).also {
                        Logger.i("AdvertisingId = [id: ${it.id}, lmt: ${it.isLimitAdTrackingEnabled}] (${SystemClock.elapsedRealtime() - start}ms)")
                    }
                } catch (e: ClassNotFoundException) {
                    Logger.e("Failed to get advertising id: Could not find Google Play services API class.")
                    null
                } catch (e: Throwable) {
                    if (isGooglePlayUnavailable(e)) {
                        Logger.e("Failed to get advertising id: Google Play services is not available.")
                    } else {
                        Logger.e("Failed to get advertising id: ${e.message}")
                        ErrorReporter.instance.report(RuntimeException("Failed to get advertising id: ${e.message}", e))
                    }
                    null
                }
                ThreadDispatcher.dispatcher.postToMain {
                    // Stamped even when adInfo is null, so a failed lookup is not retried for five
                    // minutes.
                    cachedTimeMillis = System.currentTimeMillis()
                    adInfo?.run {
                        adid = id
                        isLimited = isLimitAdTrackingEnabled
                    }
                    latch.countDown()
                }
            }
            ThreadDispatcher.dispatcher.post {
                // The callback fires whether or not the wait succeeds, so after a timeout it may
                // get old or still-unset values.
                latch.await(timeout, TimeUnit.SECONDS)
                ThreadDispatcher.dispatcher.postToMain {
                    callback(adid, isLimited)
                }
                // A remaining count means the wait timed out; the late result is still stored once
                // it arrives.
                if (latch.count > 0) {
                    Logger.e("AdvertisingIdClient.getAdvertisingIdInfo() timeout occurred.")
                }
            }
        } else {
            // Cache is fresh: the callback runs synchronously on the caller's thread.
            callback(adid, isLimited)
        }
    }

    private fun isGooglePlayUnavailable(e: Throwable): Boolean {
        try {
            // The type check sits in a try because the class reference can fail when the Play
            // services library is absent; only the message test then remains.
            if (e is GooglePlayServicesNotAvailableException) {
                return true
            }
        } catch (ignored: Throwable) {
            // Could not find the class.
        }
        return e is IOException && e.message == "Google Play services not available"
    }

    private const val KEY_ADID_TIME = "kakao_ad_tracker_cached_time"
    private const val KEY_ADID_LIMITED = "kakao_ad_tracker_limited"
    private const val KEY_ADID = "kakao_ad_tracker_adid"
    /**
     * 300000 milliseconds, compared against the offset.
     */
    private const val MINUTES_5 = 1000 * 60 * 5
}
