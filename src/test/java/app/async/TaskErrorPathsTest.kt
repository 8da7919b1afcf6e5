package app.async

import android.os.Looper
import app.deferred.BackgroundTask
import app.deferred.GameHost.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner
import java.io.IOException
import java.util.concurrent.Callable

/** What the SDK's tasks do with errors and repeats: price look-ups (Promise), e-mail requests, session observers. */
@RunWith(AppTestRunner::class)
class TaskErrorPathsTest {
    private fun handler(f: (Throwable) -> Unit) = object : ResultCallback<Throwable> {
        override fun onResult(value: Throwable) = f(value)
    }

    private fun failureOf(promise: Promise): Throwable? {
        var error: Throwable? = null
        promise.catchError(handler { error = it })
        idleUntil { error != null }
        return error
    }

    @Test
    fun errorHandlerThatRejectsOrFailsPassesAnErrorOnInsteadOfCrashing() {
        val offline = IOException("offline")
        val rejecting = Promise { throw offline }.catchError(handler { it as IllegalStateException })
        assertSame(offline, failureOf(rejecting))

        val broken = IllegalStateException("handler")
        val failing = Promise { throw offline }.catchError(handler { throw broken })
        assertSame(broken, failureOf(failing))
    }

    @Test
    fun taskFromWorkRunsItOnceWhenAlsoExecuted() {
        var runs = 0
        val results = mutableListOf<Any?>()
        BackgroundTask(Callable { ++runs }, DirectExecutor()).setSuccessHandler { results += it }.execute()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)
        assertEquals(listOf<Any?>(1), results)
    }

    @Test
    fun observerMayStopObservingWhenNotified() {
        val notifier = MainThreadNotifier()
        val seen = mutableListOf<Any?>()
        notifier.addObserver(object : Monitorable {
            override fun onChanged(value: Any?) {
                seen += value
                notifier.removeObserver(this)
            }
        })
        notifier.addObserver(object : Monitorable {
            override fun onChanged(value: Any?) { seen += "other" }
        })
        notifier.notifyObservers("session")
        notifier.notifyObservers(null)
        assertEquals(listOf("other", "other", "session"), seen.map { it.toString() }.sorted())
    }
}
