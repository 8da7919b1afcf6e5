package com.dorvira.cabal.androidtv

import android.os.Looper
import android.widget.TextView
import com.dorvira.cabal.androidtv.CabalActivityGameTest.launch
import com.dorvira.cabal.androidtv.CabalActivityGameTest.waitFor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import server.PlatformEndpoints
import testsupport.AppTestRunner
import java.time.Duration
import java.time.Instant
import java.util.Date

// OpenMPSDK when the server does not let the game open: one class (one JVM, one start state) each.

/** Under maintenance: a popup counting down to the end the server names, then offering a restart. */
@RunWith(AppTestRunner::class)
class CabalActivityMaintenanceTest {
    @Test
    fun maintenancePopupCountsDown() {
        PlatformEndpoints.state = "maintenance"
        val game = launch("OpenMPSDK")
        waitFor { game.windowFocusChanged(true).get().popupWindow != null }
        val popup = game.get().popupWindow.contentView
        val time = popup.findViewById<TextView>(R.id.maintenance_time)
        val button = popup.findViewById<TextView>(R.id.maintenance_button)
        assertTrue(time.text.toString(), time.text.matches(Regex("\\d+분 (\\d+초 )?남았습니다.")))
        assertEquals(game.get().getString(R.string.maintenance_notice), button.text.toString())

        // the server ends the maintenance early: the popup's status re-check picks it up
        PlatformEndpoints.maintenanceEnd = Date.from(Instant.now().minusSeconds(60))
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            time.text.toString() == "서버 오픈 대기중"
        }
        assertEquals(game.get().getString(R.string.maintenance_restart), button.text.toString())
    }
}

/** A newer client required: the update popup instead of the game. */
@RunWith(AppTestRunner::class)
class CabalActivityUpdateTest {
    @Test
    fun forceUpdateShowsUpdatePopup() {
        PlatformEndpoints.state = "force-update"
        val game = launch("OpenMPSDK")
        waitFor { game.windowFocusChanged(true).get().popupWindow != null }
        assertTrue(game.get().popupWindow.isShowing)
        assertNotNull(game.get().popupWindow.contentView.findViewById<TextView>(R.id.apk_update_button))
        assertFalse(CabalActivityGameTest.OUT.toString().contains("onRegularOpenMPSDK"))
    }
}
