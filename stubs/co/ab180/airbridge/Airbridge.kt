// Stand-in for the Airbridge SDK's public facade co.ab180.airbridge.Airbridge (the SDK is not served): records and logs
// the events it is given. initializeSDK runs the project's own DefaultSdkModule; shutdown closes it.
package co.ab180.airbridge

import android.app.Application
import android.net.Uri
import android.util.Log
import co.ab180.airbridge.common.OnSuccess
import co.ab180.airbridge.internal.DefaultSdkModule
import java.util.concurrent.CopyOnWriteArrayList

object Airbridge {
    private const val TAG = "Airbridge"

    /** One call of trackEvent: what was given, and whether tracking was on then. */
    data class TrackedEvent(
        val category: String,
        val semanticAttributes: Map<String, Any?>?,
        val customAttributes: Map<String, Any?>?,
        val tracking: Boolean,
    )

    private var module: DefaultSdkModule? = null
    private var deferredDeeplinkCallback: OnSuccess<Uri>? = null

    @Volatile
    var isTracking = false
        private set

    val trackedEvents: MutableList<TrackedEvent> = CopyOnWriteArrayList()

    @JvmStatic
    fun initializeSDK(application: Application, option: AirbridgeOption) {
        val sdkModule = DefaultSdkModule()
        sdkModule.initialize(application, option)
        module = sdkModule
        isTracking = option.autoStartTrackingEnabled
        Log.i(TAG, "initializeSDK: app=${option.appName}, tracking=$isTracking")
    }

    @JvmStatic
    fun shutdown() {
        module?.shutdown()
        module = null
        isTracking = false
        Log.i(TAG, "shutdown")
    }

    @JvmStatic
    fun startTracking() {
        isTracking = true
        Log.i(TAG, "startTracking")
    }

    @JvmStatic
    fun stopTracking() {
        isTracking = false
        Log.i(TAG, "stopTracking")
    }

    @JvmStatic
    fun trackEvent(category: String) = trackEvent(category, null, null)

    @JvmStatic
    fun trackEvent(category: String, semanticAttributes: Map<String, Any?>?) = trackEvent(category, semanticAttributes, null)

    @JvmStatic
    fun trackEvent(category: String, semanticAttributes: Map<String, Any?>?, customAttributes: Map<String, Any?>?) {
        if (module == null) {
            Log.e(TAG, "trackEvent before initializeSDK: $category dropped")
            return
        }
        val event = TrackedEvent(category, semanticAttributes?.toMap(), customAttributes?.toMap(), isTracking)
        trackedEvents += event
        Log.i(TAG, "trackEvent $category semantic=$semanticAttributes custom=$customAttributes tracking=$isTracking")
    }

    /** Keeps the callback; it gets the deferred deep link the host or a test hands to [deliverDeferredDeeplink]. */
    @JvmStatic
    fun handleDeferredDeeplink(onSuccess: OnSuccess<Uri>): Boolean {
        val first = deferredDeeplinkCallback == null
        deferredDeeplinkCallback = onSuccess
        Log.i(TAG, "handleDeferredDeeplink registered")
        return first
    }

    /** Host/test hook: delivers a deferred deep link to the registered callback. */
    @JvmStatic
    fun deliverDeferredDeeplink(uri: Uri) {
        Log.i(TAG, "deferred deeplink: $uri")
        deferredDeeplinkCallback?.invoke(uri)
    }
}
