/*
 * Tracks whether any activity of the app is started or resumed by counting lifecycle callbacks on
 * the Application, and pushes true/false changes to subscribers. A falling count is not reported
 * at once: when the last activity pauses, a task is posted to the main looper after DELAY_MILLIS,
 * and a resume inside that window cancels it. This means a switch from one activity to the next
 * produces no false/true flicker. The shared counters and notified flags are read by both the
 * callbacks and the delayed task. Callers subscribe through observe, which delivers only the
 * started state.
 */
package com.kakao.ad.advertising

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

internal class ActivityLifecycleTracker private constructor(application: Application) {
    private var startedCount: Int = 0
    private var resumedCount: Int = 0
    private var startNotified: Boolean = false
    private var resumeNotified: Boolean = false
    private val startObservers: CopyOnWriteArrayList<Subscription> = CopyOnWriteArrayList()
    private val resumeObservers: CopyOnWriteArrayList<Subscription> = CopyOnWriteArrayList()
    private val handler: Handler = Handler(Looper.getMainLooper())

    private val delayedNotifyTask: Runnable = Runnable {
        onDelayedPause()
        onDelayedStop()
    }

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityPaused(activity: Activity) {
                onPaused()
            }

            override fun onActivityResumed(activity: Activity) {
                onResumed()
            }

            override fun onActivityStarted(activity: Activity) {
                onStarted()
            }

            override fun onActivityStopped(activity: Activity) {
                onStopped()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun onPaused() {
        resumedCount -= 1
        if (resumedCount == 0) {
            // The false notification is deferred. If another activity resumes within 700 ms, as in
            // A paused then B resumed, onResumed cancels the pending task.
            handler.postDelayed(delayedNotifyTask, DELAY_MILLIS)
        }
    }

    private fun onResumed() {
        resumedCount += 1
        if (resumedCount == 1) {
            if (!resumeNotified) {
                resumeNotified = true
                for (subscription in resumeObservers) {
                    subscription.setValue(true)
                }
            } else {
                // A resume after the count dropped to zero, with the delayed task not yet run,
                // means false was never reported. The task is cancelled instead of sending true
                // again.
                handler.removeCallbacks(delayedNotifyTask)
            }
        }
    }

    private fun onStarted() {
        startedCount += 1
        if (startedCount == 1) {
            if (!startNotified) {
                startNotified = true
                for (subscription in startObservers) {
                    subscription.setValue(true)
                }
            }
        }
    }

    private fun onStopped() {
        startedCount -= 1
        // The stop is checked right away, but onDelayedStop reports only once resumeNotified is
        // false. While a resume is still reported, the delayed task reports the stop instead.
        onDelayedStop()
    }

    private fun onDelayedPause() {
        if (resumedCount == 0) {
            resumeNotified = false
            for (subscription in resumeObservers) {
                subscription.setValue(false)
            }
        }
    }

    private fun onDelayedStop() {
        if (startedCount == 0 && !resumeNotified) {
            startNotified = false
            for (subscription in startObservers) {
                subscription.setValue(false)
            }
        }
    }

    /**
     * The current started state is pushed synchronously through forceValue. A subscriber that
     * disposes inside that first callback is never added to startObservers.
     */
    fun observe(onNext: (Disposable, enabled: Boolean) -> Unit): Disposable =
        Subscription(onNext) {
            startObservers.remove(it)
        }.apply {
            forceValue(startNotified)
            if (!isDisposed) {
                startObservers += this
            }
        }

    private class Subscription(
        private val downstream: (Disposable, value: Boolean) -> Unit,
        private val onDisposed: (Subscription) -> Unit
    ) : Disposable {
        private var disposed = false
        private var value = false

        override fun dispose() {
            if (disposed) return
            disposed = true
            onDisposed(this)
        }

        override val isDisposed: Boolean get() = disposed

        fun setValue(value: Boolean) {
            // Repeated values are dropped, so subscribers see only transitions. Nothing is
            // delivered after dispose.
            if (!disposed && this.value != value) {
                this.value = value
                downstream(this, value)
            }
        }

        // Do not check already disposed.
        fun forceValue(value: Boolean) {
            // Unlike setValue, this delivers even when the value is unchanged. That way the
            // initial false still reaches a new subscriber.
            this.value = value
            downstream(this, value)
        }
    }

    companion object {
        private const val DELAY_MILLIS = 700L

        @Volatile private var instance: ActivityLifecycleTracker? = null

        fun getInstance(context: Context): ActivityLifecycleTracker = instance ?: synchronized(this) {
            instance ?: ActivityLifecycleTracker(context.applicationContext as Application).also { instance = it }
        }
    }
}
