package co.ab180.airbridge.internal

import android.util.Log

internal object SdkLog {
    val logger = SdkLogger("AirbridgeSDK")
}

/** Writes the SDK's messages to the Android log when its level lets them through. */
internal class SdkLogger(private val tag: String) {
    @Volatile
    private var level: Int = Log.INFO

    fun setLevel(level: Int) {
        this.level = level
    }

    fun log(message: String) {
        if (level <= Log.DEBUG) {
            Log.d(tag, message)
        }
    }
}
