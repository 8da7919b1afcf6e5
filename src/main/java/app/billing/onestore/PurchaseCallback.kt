package app.billing.onestore

import android.content.Intent

/** Receives the store's purchase result (response code, RESPONSE_CODE / INAPP_PURCHASE_DATA / INAPP_DATA_SIGNATURE). */
interface PurchaseCallback {
    fun onPurchaseResult(code: Int, data: Intent?)
}
