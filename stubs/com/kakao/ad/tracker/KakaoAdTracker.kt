// Stand-in for the Kakao AD SDK's com.kakao.ad.tracker.KakaoAdTracker (the SDK is not served): records and logs the
// events it is given. Its start uses the project's own ActivityLifecycleTracker and AdvertisingIdHelper.
package com.kakao.ad.tracker

import android.content.Context
import android.util.Log
import com.kakao.ad.advertising.ActivityLifecycleTracker
import com.kakao.ad.advertising.AdvertisingIdHelper
import com.kakao.ad.common.PreferenceStore
import com.kakao.ad.common.json.Event
import com.kakao.ad.common.json.InAppPurchase
import java.util.concurrent.CopyOnWriteArrayList

class KakaoAdTracker private constructor() {
    private var trackId: String? = null
    private var adid: String? = null
    private var limitAdTracking = true

    /** Foreground state reported by the lifecycle tracker. */
    @Volatile
    var isForeground = false
        private set

    /** Every event given to [sendEvent] after [init]. */
    val sentEvents: MutableList<Event> = CopyOnWriteArrayList()

    fun init(context: Context, trackId: String) {
        if (initialized) {
            return
        }
        this.trackId = trackId
        PreferenceStore.init(context)
        initialized = true
        Log.i(TAG, "init: trackId=$trackId")
        ActivityLifecycleTracker.getInstance(context).observe { _, foreground ->
            isForeground = foreground
            Log.i(TAG, if (foreground) "AppLaunch: app in the foreground" else "app in the background")
        }
        AdvertisingIdHelper.fetchAdId(context) { id, limited ->
            adid = id
            limitAdTracking = limited
            Log.i(TAG, "advertising id: $id, limit ad tracking: $limited")
        }
    }

    fun sendEvent(event: Event) {
        if (!initialized) {
            Log.e(TAG, "sendEvent before init: ${event.javaClass.simpleName} dropped")
            return
        }
        sentEvents += event
        val details = if (event is InAppPurchase) {
            ", products=${event.products?.map { "${it.name} x${it.quantity} ${it.price}" }}, " +
                "total_quantity=${event.total_quantity}, total_price=${event.total_price}, currency=${event.currency}"
        } else {
            ""
        }
        Log.i(TAG, "sendEvent ${event.javaClass.simpleName}: trackId=$trackId, tag=${event.tag}$details, adid=$adid, lmt=$limitAdTracking")
    }

    companion object {
        private const val TAG = "KakaoAdTracker"

        @Volatile
        private var initialized = false

        private val instance = KakaoAdTracker()

        @JvmStatic
        fun isInitialized(): Boolean = initialized

        @JvmStatic
        fun getInstance(): KakaoAdTracker = instance
    }
}
