package app.trace

import android.os.Looper
import app.session.SessionManager
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.core.PlatformInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.PlatformEndpoints
import testsupport.AppTestRunner

/** Trace events: errors the game reports and uncaught exceptions, as the platform server receives them. */
@RunWith(AppTestRunner::class)
class TraceTest {

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!done() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Test
    fun errorsAndCrashesReachTheServer() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        fun traced(prefix: String) = PlatformEndpoints.TRACES.toList().map { it["data_stack_trace"]!! }.filter { it.startsWith(prefix) }
        val handedOn = ArrayList<Pair<Throwable, List<String>>>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e to traced("EG TRACE: java.lang.RuntimeException: crash\n") }
        try {
            Robolectric.setupContentProvider(PlatformInitProvider::class.java)
            val client = FrameworkApi.getClient(RuntimeEnvironment.getApplication())
            var egId: String? = null
            SessionManager.instance().guestLogin().then { egId = it as String }
            waitFor { egId != null }

            // the game's report (CabalActivity: reportError("blockCheck", th))
            TraceReporter.getInstance().reportError("blockCheck", IllegalStateException("Server Error"))
            waitFor { traced("blockCheck: ").isNotEmpty() }
            val trace = PlatformEndpoints.TRACES.first { it["data_stack_trace"]!!.startsWith("blockCheck: ") }
            assertEquals("ERROR", trace["trace_type"])
            assertTrue(trace["trace_time"]!!.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+0000")))
            assertEquals(client.deviceId, trace["dev_device_id"])
            assertEquals("Android", trace["dev_os"])
            assertEquals("cabal-androidtv", trace["app_client_id"])
            assertEquals("KR", trace["app_region"])
            assertEquals(egId, trace["usr_eg_id"])
            assertEquals("GUEST", trace["usr_provider"])
            val stack = trace["data_stack_trace"]!!
            assertTrue(stack, stack.startsWith("blockCheck: java.lang.IllegalStateException: Server Error\n  at app.trace.TraceTest"))

            // an uncaught exception is reported first, then handed on to the handler set before the SDK
            val crash = RuntimeException("crash", IllegalArgumentException("inner"))
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, handedOn.single().first)
            val reported = handedOn.single().second.single() // reported before the hand-on
            assertTrue(reported, reported.contains("Caused by : java.lang.IllegalArgumentException: inner\n"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
