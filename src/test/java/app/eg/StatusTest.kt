package app.eg

import android.os.Looper
import app.async.BackgroundExecutor
import app.async.DirectExecutor
import app.async.ErrorCode
import app.async.StatusCallback
import app.deferred.SdkFacade
import app.session.SessionManager
import async.StatusListener
import com.alsavik.framework.core.EGException
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.core.PlatformInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.PlatformEndpoints
import testsupport.AppTestRunner
import java.util.Date

/** Server script states and status checks as the game's status listeners receive them. */
@RunWith(AppTestRunner::class)
class StatusTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The game's listener (CabalActivity's overrides); records one line per call, made on the main thread. */
    private class GameListener : StatusListener() {
        val calls = ArrayList<String>()
        private fun record(s: String) {
            assertEquals("status delivered on the main thread", Looper.getMainLooper(), Looper.myLooper())
            calls += s
        }
        override fun onNormal() = record("normal")
        override fun onMaintenance(url: String, message: String, expire: Date) = record("maintenance|$message|$url|${expire.time}")
        override fun onVersion(region: String) = record("version|$region")
        override fun onBlocked(message: String, code: String, expire: Date) = record("blocked|$message|$code|${expire.time / 86_400_000}")
        override fun onAbnormal(cause: Throwable) = record("abnormal|${(cause as EGException).code}")
    }

    private fun call(start: (StatusCallback) -> Unit): String {
        val listener = GameListener()
        start(listener)
        val deadline = System.nanoTime() + 10_000_000_000L
        while (listener.calls.isEmpty() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return listener.calls.single()
    }

    @Before
    fun start() {
        Robolectric.setupContentProvider(PlatformInitProvider::class.java)
    }

    @After
    fun regular() {
        PlatformEndpoints.state = "regular"
        PlatformEndpoints.status = "on"
        PlatformEndpoints.appId = "cabalmkor"
        PlatformEndpoints.BLOCKED.clear()
        FrameworkApi.getClient(app).status
    }

    @Test
    fun gameListenerGetsEachServerState() {
        val sdk = SdkFacade.getInstance(app)
        assertEquals("normal", call(sdk::addStatusListener))

        // start script regular, then the server status check answers maintenance
        PlatformEndpoints.status = "maintenance"
        val end = PlatformEndpoints.maintenanceEnd.time / 1000 * 1000
        val terms = "https://mp-pub.publisher.example/terms/maintenance"
        assertEquals("maintenance|The server is under maintenance.|$terms|$end", call(sdk::addStatusListener))

        // the state polled by the client is the one later listeners get
        for ((state, expected) in listOf("maintenance" to "maintenance||$terms|$end", "force-update" to "version|KR")) {
            PlatformEndpoints.state = state
            FrameworkApi.getClient(app).status
            assertEquals(expected, call(sdk::addStatusListener))
        }

        // a start script answering an error ({code, message}) fails the client
        PlatformEndpoints.appId = "other"
        FrameworkApi.getClient(app).status
        assertEquals("abnormal|CLIENT_INITIALIZING_FAIL", call(sdk::addStatusListener))
        // the failure is not kept: once the server answers again, the next listener gets its state
        PlatformEndpoints.appId = "cabalmkor"
        assertEquals("version|KR", call(sdk::addStatusListener))

        // an error from outside the platform, even one without a message, reaches the listener
        assertEquals("abnormal|${ErrorCode.API_REQUEST_FAIL}", call { ErrorHandler(it)(NullPointerException()) })
    }

    @Test
    fun accountCheckFollowsTheStatusCheck() {
        val reporter = StatusChecker.instance
        assertEquals("abnormal|${ErrorCode.ACCOUNT_NOT_EXIST}", call(reporter::check))

        var egId: String? = null
        SessionManager.instance().guestLogin().then { egId = it as String }
        val deadline = System.nanoTime() + 10_000_000_000L
        while (egId == null && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("normal", call(reporter::check))
        assertFalse(reporter.getBlockStatus().isBlockedBy(DirectExecutor()))

        PlatformEndpoints.BLOCKED[egId!!] = "Abusing"
        val inAWeek = (System.currentTimeMillis() + 7 * 86_400_000L) / 86_400_000
        assertEquals("blocked|Abusing|blocked|$inAWeek", call(reporter::check))
        assertTrue(reporter.getBlockStatus().isBlockedBy(BackgroundExecutor()))
        // without the refresh only the server status is checked (as SdkFacade's listeners are)
        assertEquals("normal", call { reporter.checkWithRetry(it, false) })
    }
}
