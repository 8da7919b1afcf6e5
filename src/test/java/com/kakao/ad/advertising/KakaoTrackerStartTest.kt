package com.kakao.ad.advertising

import android.os.Looper
import com.dorvira.cabal.androidtv.CabalActivityGameTest
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.kakao.ad.tracker.KakaoAdTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.AppTestRunner
import java.time.Duration

/** CabalActivity's InitKakaoAD: the tracker follows the app to the background and back, and keeps the ad id 5 minutes. */
@RunWith(AppTestRunner::class)
class KakaoTrackerStartTest {
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun trackerFollowsLifecycleAndCachesAdId() {
        AdvertisingIdClient.setAdvertisingIdInfo("id-1", false)
        val game = CabalActivityGameTest.launch()
        val tracker = KakaoAdTracker.getInstance()
        assertTrue(tracker.isForeground)
        // one lifecycle tracker for the app, however often it is asked for
        assertSame(ActivityLifecycleTracker.getInstance(game.get()), ActivityLifecycleTracker.getInstance(game.get()))
        CabalActivityGameTest.waitFor { ShadowLog.getLogsForTag("KakaoAdTracker").any { it.msg.contains("advertising id: id-1, limit ad tracking: false") } }

        game.pause().stop()
        idle(600)
        game.restart().resume() // back within 700 ms (another activity of the app): still in the foreground
        idle(1000)
        assertTrue(tracker.isForeground)
        game.pause().stop()
        idle(700)
        assertFalse(tracker.isForeground)
        game.restart()
        assertTrue(tracker.isForeground)

        AdvertisingIdClient.setAdvertisingIdInfo("id-2", true)
        val ids = mutableListOf<String?>()
        AdvertisingIdHelper.fetchAdId(game.get()) { id, _ -> ids += id }
        assertEquals(listOf("id-1"), ids) // cached: answered at once
        // the cached id is 6 minutes old (the app's code reads the wall clock, which the test can't move)
        game.get().getSharedPreferences("com.kakao.ad.tracker", 0).edit()
            .putLong("kakao_ad_tracker_cached_time", System.currentTimeMillis() - 6 * 60_000).commit()
        AdvertisingIdHelper.fetchAdId(game.get()) { id, limited -> ids += "$id $limited" }
        CabalActivityGameTest.waitFor { ids.size == 2 }
        assertEquals("id-2 true", ids[1])
    }
}
