package app.purchase.model

/** Result of a consume: (consumed, store response code or order id, error message). */
interface ConsumeCallback {
    fun onResult(success: Boolean, code: Any?, message: String?)
}
