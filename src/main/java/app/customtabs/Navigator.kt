/*
 * Tracks activity lifecycle counts to tell whether the app is in the background, and calls
 * ServiceLocator connect when the first activity is created and disconnect when the last one is
 * destroyed. register builds a single Navigator, registers it for the application's lifecycle
 * callbacks and stores it in the holder that getInstance reads, so register must run first.
 */
package app.customtabs

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.alsavik.framework.support.InstanceHolder

class Navigator(private val context: Context) : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0
    private var createdCount = 0
    /**
     * Stays BACKGROUND until the first onActivityStarted.
     */
    private var state = ForegroundState.BACKGROUND
    val isBackground
        get() = state == ForegroundState.BACKGROUND

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        createdCount += 1
        if (createdCount == 1) {
            ServiceLocator.connect(context)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        createdCount -= 1
        if (createdCount == 0) {
            ServiceLocator.disconnect(context)
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * Example: A starts (count 1) gives RETURNED_TO_FOREGROUND, then B starts (count 2) gives
     * FOREGROUND.
     */
    override fun onActivityStarted(activity: Activity) {
        startedCount += 1
        if (startedCount == 1) {
            state = ForegroundState.RETURNED_TO_FOREGROUND
        } else if (startedCount > 1) {
            state = ForegroundState.FOREGROUND
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount -= 1
        // Only the last stop switches the state; a drop to 1 leaves it unchanged.
        if (startedCount == 0) {
            state = ForegroundState.BACKGROUND
        }
    }

    enum class ForegroundState {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    fun isInBackground() = isBackground

    companion object {
        private val holder = InstanceHolder()
        @JvmStatic fun getInstance(): Navigator = holder.getInstance()

        fun register(application: Application) {
            // The application itself becomes the context passed to ServiceLocator.
            val navigator = Navigator(application)
            application.registerActivityLifecycleCallbacks(navigator)
            holder.register(navigator)
        }
    }
}
