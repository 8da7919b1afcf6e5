// Stand-in for the Airbridge SDK's co.ab180.airbridge.AirbridgeLogLevel (the SDK is not served).
package co.ab180.airbridge

import android.util.Log

enum class AirbridgeLogLevel(val androidLogLevel: Int) {
    DEBUG(Log.DEBUG),
}
