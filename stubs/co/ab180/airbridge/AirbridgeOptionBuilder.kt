// Stand-in for the Airbridge SDK's co.ab180.airbridge.AirbridgeOptionBuilder.
package co.ab180.airbridge

import android.util.Log

class AirbridgeOptionBuilder(private val appName: String, private val appToken: String) {
    private var autoStartTrackingEnabled = true
    private var secretId = ""
    private var secretKey = ""
    private var logLevel = AirbridgeLogLevel.DEBUG

    fun setAutoStartTrackingEnabled(enabled: Boolean): AirbridgeOptionBuilder = apply { autoStartTrackingEnabled = enabled }

    fun setSDKSignature(secretId: String, secret: String): AirbridgeOptionBuilder = apply {
        this.secretId = secretId
        this.secretKey = secret
    }

    fun setLogLevel(level: AirbridgeLogLevel): AirbridgeOptionBuilder = apply { logLevel = level }

    fun build(): AirbridgeOption {
        Log.d("Airbridge", "option: app=$appName, autoStartTracking=$autoStartTrackingEnabled, logLevel=$logLevel")
        return AirbridgeOption(appName, appToken, autoStartTrackingEnabled, secretId, secretKey, logLevel)
    }
}
