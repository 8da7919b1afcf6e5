// Stand-in for the Airbridge SDK's co.ab180.airbridge.AirbridgeOption: the options AirbridgeOptionBuilder collects.
package co.ab180.airbridge

class AirbridgeOption internal constructor(
    val appName: String,
    val appToken: String,
    val autoStartTrackingEnabled: Boolean,
    val secretId: String,
    val secretKey: String,
    val logLevel: AirbridgeLogLevel,
) {
    val isSdkEnabled: Boolean get() = true
    val isResetEventBufferEnabled: Boolean get() = false
    val isSDKSignatureSecretEnabled: Boolean get() = secretId.isNotEmpty() && secretKey.isNotEmpty()
    val facebookAppId: String? get() = null
}
