package app.billing.onestore

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.purchase.model.ConsumeCallback
import app.purchase.store.Product
import app.purchase.store.ProductType
import app.purchase.store.StoreRequest
import org.json.JSONObject

/** One in-app store (Google Play or ONE store) as StoreController and PurchaseActivity use it. */
interface StoreService {
    /** Store code: "gps" (Google Play) or "one" (ONE store). */
    val storeName: String

    /** Connects to the store; calls back with null on success or the error. */
    fun connect(f: StoreService.(Exception?) -> Unit)

    fun disconnect()

    /** Store sign-in (ONE store). */
    fun initialize(activity: Activity, callback: ActivityCallback?)

    /** Blocking product look-up. */
    fun getProduct(itemId: String, type: ProductType): Product

    /** REQUEST → `(Activity, Int, String) -> Unit` launcher; RESOLVE → `(Intent) -> String` result parser. */
    fun execute(request: StoreRequest, stage: StoreRequest.Stage): Any

    /** Signature-checked unconsumed purchases, one call a purchase. */
    fun queryPurchases(type: ProductType, listener: PurchaseListener)

    /** Calls back with (consumed, store response code, error message). */
    fun consume(bill: JSONObject, callback: ConsumeCallback?)

    /** Prepares the purchase; the bundle carries "payload". */
    fun createPurchaseBundle(activity: Activity, itemId: String, type: ProductType, developerPayload: String): Bundle

    fun purchase(activity: Activity, id: String, type: ProductType, payload: String)

    /** Signature-checked purchase JSON from a purchase result. */
    fun parsePurchaseData(data: Intent): String
}
