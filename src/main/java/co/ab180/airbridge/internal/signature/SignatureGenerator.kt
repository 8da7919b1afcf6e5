package co.ab180.airbridge.internal.signature

/** Holds the SDK-signature secret that requests to the Airbridge server are signed with. */
internal object SignatureGenerator {
    @Volatile
    var secretId: String? = null
        private set

    @Volatile
    var secretKey: String? = null
        private set

    fun setSecret(secretId: String, secretKey: String) {
        this.secretId = secretId
        this.secretKey = secretKey
    }
}
