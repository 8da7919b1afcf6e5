package app.billing.onestore

/** Receives one signature-checked purchase JSON. */
interface PurchaseListener {
    fun onPurchase(purchase: String)

    /** Called once after the last purchase (also when the query failed). */
    fun onComplete()
}
