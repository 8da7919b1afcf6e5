/*
 * Runs a single in-app purchase on one of two billing services, chosen by a store code in the
 * launch intent, and hands the outcome back to the caller as a result intent. onCreate builds
 * storeService and calls loadStore, which connects, fetches a developer payload from the server,
 * builds a purchase bundle and starts the purchase. The store answers through onPurchaseResult or
 * onActivityResult; both parse the purchase, pass it to consumePurchase, which consumes it and
 * posts it to the server for an order id, then set the result and finish. The companion builds the
 * launch intent and turns the result intent into an order id, an empty string or a thrown error.
 */
package com.alsavik.framework.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Window
import app.async.ApiRequest
import app.async.ErrorCode
import app.async.TaskChain
import base.BaseActivity
import app.billing.onestore.OneStoreBillingService
import app.billing.onestore.PlayStoreBilling
import app.billing.onestore.PurchaseCallback
import app.billing.onestore.StoreService
import app.deferred.SdkFacade
import logging.LogTags
import app.purchase.model.ConsumeCallback
import app.purchase.store.ProductType
import app.purchase.store.PurchaseFlow
import app.purchase.store.backgroundOf
import app.session.SessionStore
import app.session.SessionToken
import com.alsavik.framework.core.EGException
import com.alsavik.framework.core.FrameworkApi
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Implements PurchaseCallback because onCreate passes this activity to the billing service as its
 * callback, so purchase outcomes can arrive through onPurchaseResult.
 */
class PurchaseActivity: BaseActivity(), PurchaseCallback {

    private val core by lazy { FrameworkApi.getClient(application) }
    private val session by lazy { core.getComponent(SessionStore::class.java) }
    /**
     * Only its gameServer is read, in consumePurchase, where the parameter named store shadows
     * this property.
     */
    private val store by lazy { SdkFacade.getInstance(this).config }
    /**
     * A getter, so core.region is read again on each access; it is sent as the first argument of
     * the StorePay request.
     */
    private val appId get() = core.region

    /**
     * Set once in onCreate and left null for an unknown store code, which is why every later use
     * goes through a safe call.
     */
    private var storeService: StoreService? = null

    /**
     * Throws TOKEN_EMPTY when no one is signed in; it is read in onCreate and again inside the
     * consume thread's try block.
     */
    private val token: String get() {
        if(!session.isSignedIn) throw ErrorCode.TOKEN_EMPTY.fail("It's necessary to sign in.")
        return (session.session as SessionToken).token
    }

    /**
     * Returns the store code sent to the server with a consumed purchase: "gps", "one", or "NONE"
     * when no known service was built.
     */
    private fun isPlayStore(): String {
        return when(storeService) {
            is PlayStoreBilling -> "gps"
            is OneStoreBillingService -> "one"
            else -> "NONE"
        }
    }

    /**
     * Reports every failure before the purchase starts with phase "LOAD". Failures still use
     * Activity.RESULT_OK, so callers must read the result extra rather than the result code; for
     * store code "xyz" the message is "[xyz] Store service is not created.".
     */
    private fun loadStore(storeCode: String, token: String, itemId: String, type: ProductType) {
        when(storeService) {
            null -> {
                val data = Intent().apply {
                    putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_FAIL)
                    putExtra("com.alsavik.framework.store.response.code", ErrorCode.STORE_ERROR)
                    putExtra("com.alsavik.framework.store.response.message", "[${storeCode}] Store service is not created.")
                    putExtra("com.alsavik.framework.store.response.purchase-phase", "LOAD")
                }
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            else -> {
                // The connect callback receives a non-null error when the connection fails, and
                // the chain runs only after a successful connect.
                storeService?.connect { error ->
                    if(error != null) {
                        val data = Intent().apply {
                            putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_FAIL)
                            putExtra("com.alsavik.framework.store.response.code", ErrorCode.STORE_ERROR)
                            putExtra("com.alsavik.framework.store.response.message", error.message)
                            putExtra("com.alsavik.framework.store.response.purchase-phase", "LOAD")
                        }
                        setResult(Activity.RESULT_OK, data)
                        finish()
                    } else {
                        // Steps run in order: the server payload comes first, is handed to
                        // createPurchaseBundle, and the bundle's "payload" string is what purchase
                        // receives. this@connect is the connected service, the receiver of the
                        // connect lambda.
                        TaskChain {
                            fetchPayload(storeCode, token, itemId)
                        }.andThen { payload ->
                            this@connect.createPurchaseBundle(
                                activity = this@PurchaseActivity,
                                itemId = itemId,
                                type = type,
                                developerPayload = payload as String
                            )
                        }.then { bundle ->
                            (bundle as Bundle).getString("payload")?.let { payload ->
                                this@connect.purchase(
                                    activity = this@PurchaseActivity,
                                    id = itemId,
                                    type = type,
                                    payload = payload
                                )
                            }
                        }.catchError {throwable ->
                            if((throwable as? EGException)?.errorCode == ErrorCode.STORE_CANCEL) {
                                // A STORE_CANCEL error from any step of the chain is reported as a
                                // cancel with no code or message, while any other throwable is
                                // logged and reported as a LOAD failure.
                                val data = Intent().apply {
                                    putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_CANCEL)
                                }
                                setResult(Activity.RESULT_CANCELED, data)
                            } else {
                                Log.e(LogTags.TAG, throwable.toString(), throwable)
                                val data = Intent().apply {
                                    putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_FAIL)
                                    putExtra("com.alsavik.framework.store.response.code", ErrorCode.STORE_ERROR)
                                    putExtra("com.alsavik.framework.store.response.message", throwable.message)
                                    putExtra("com.alsavik.framework.store.response.purchase-phase", "LOAD")
                                }
                                setResult(Activity.RESULT_OK, data)
                            }
                            // Runs for both the cancel and the failure branch, so any error in the
                            // chain closes the activity.
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocking server call that runs as the first step of the chain in loadStore; the payload is
     * the response's "developer_payload" field.
     */
    private fun fetchPayload(storeCode: String, token: String, itemId: String): String {
        return backgroundOf(
            ApiRequest.StoreCall(token, storeCode, itemId)
        ).getString("developer_payload")
    }

    /**
     * Reports to callback with true and an order id only when both the store consume and the
     * server StorePay succeed. Text that is not valid JSON reaches the outer catch and is reported
     * as false with the parse error.
     */
    private fun consumePurchase(store: String, data: String, callback: ConsumeCallback) {
        try {
            val raw = JSONObject(data)
            storeService?.consume(raw, object: ConsumeCallback {
                override fun onResult(flag: Boolean, value: Any?, text: String?) {
                    val complete = flag as Boolean
                    val platformId = (value as Number).toInt()
                    val message = text as String?

                    Thread {
                        var orderId: String? = null
                        var error: String? = message

                        // When the consume did not complete, the server is not called and error
                        // keeps the consume's message.
                        if(complete) try {
                            // this@PurchaseActivity is needed because the store parameter, a store
                            // code string, hides the property; the game server is added to the
                            // purchase JSON only when non-empty.
                            if(this@PurchaseActivity.store.gameServer.isNotEmpty()) raw.put("gameServer", this@PurchaseActivity.store.gameServer)

                            // Sends the whole purchase JSON URL-encoded as UTF-8, so
                            // {"productId":"a b"} goes out as %7B%22productId%22%3A%22a+b%22%7D,
                            // along with its productId and the store code.
                            orderId = backgroundOf(
                                ApiRequest.StorePay(
                                    appId,
                                    token,
                                    raw.getString("productId"),
                                    store,
                                    URLEncoder.encode(raw.toString(), "utf-8")
                                )
                            ).getString("order_id")
                        } catch (e: Exception) {
                            // orderId stays null here, so the callback reports failure with the
                            // exception message.
                            error = e.message
                        }

                        // Success is decided by whether an order id was obtained, not by the
                        // consume flag alone.
                        callback.onResult(orderId != null, orderId, error)
                    }.start()
                }
            })
        } catch (error: Exception) {
            callback.onResult(false, null, error.message)
        }
    }

    /**
     * Only code 0 goes on to consume; any other code is reported as a cancel. The consume callback
     * sets a success result with the order id or a failure with phase "PAY", then finishes.
     */
    override fun onPurchaseResult(code: Int, data: Intent?) {
        if(code == 0) {
            try {
                if (data == null) throw ErrorCode.STORE_ERROR.fail("Received data is empty!!")
                // A null service, or parsePurchaseData returning null, skips the consume and
                // reaches the throw below, which one of the two catch blocks reports as a failure.
                storeService?.let {
                    it.parsePurchaseData(data)?.let { purchase ->
                        consumePurchase(isPlayStore(), purchase, object: ConsumeCallback {
                            override fun onResult(flag: Boolean, value: Any?, text: String?) {
                                val complete = flag as Boolean
                                val orderId = value as String?
                                val message = text as String?

                                val intent = Intent()
                                if (complete) {
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.result",
                                        StoreIntents.RESULT_SUCCESS
                                    )
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.order-id",
                                        orderId
                                    )
                                } else {
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.result",
                                        StoreIntents.RESULT_FAIL
                                    )
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.code",
                                        ErrorCode.STORE_ERROR
                                    )
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.message",
                                        message
                                    )
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.purchase-phase",
                                        "PAY"
                                    )
                                }
                                setResult(Activity.RESULT_OK, intent)

                                finish()
                            }
                        })
                        // Returns before the finish at the end so the activity stays open until
                        // the consume callback sets the result and finishes.
                        return
                    }
                }
                throw ErrorCode.STORE_ERROR.fail("Store service is null!!")
            } catch (cause: EGException) {
                // A store cancel raised while parsing is still reported as a cancel rather than a
                // failure.
                if(cause.errorCode == ErrorCode.STORE_CANCEL) {
                    val result = Intent().apply {
                        putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_CANCEL)
                    }
                    setResult(Activity.RESULT_CANCELED, result)
                } else {
                    val result = Intent().apply {
                        putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_FAIL)
                        // Keeps the exception's own error code, while the Throwable branch below
                        // always reports STORE_ERROR.
                        putExtra("com.alsavik.framework.store.response.code", cause.errorCode)
                        putExtra("com.alsavik.framework.store.response.message", cause.message)
                        putExtra("com.alsavik.framework.store.response.purchase-phase", "PAY")
                    }
                    setResult(Activity.RESULT_OK, result)
                }
            } catch (cause: Throwable) {
                val result = Intent().apply {
                    putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_FAIL)
                    putExtra("com.alsavik.framework.store.response.code", ErrorCode.STORE_ERROR)
                    putExtra("com.alsavik.framework.store.response.message", cause.message)
                    putExtra("com.alsavik.framework.store.response.purchase-phase", "PAY")
                }
                setResult(Activity.RESULT_OK, result)
            }
        } else {
            val cancel = Intent().apply {
                putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_CANCEL)
            }
            setResult(Activity.RESULT_CANCELED, cancel)
        }
        // Reached on every path except the early return after starting a consume.
        finish()
    }

    /**
     * Same handling as onPurchaseResult, for results delivered through the activity result instead
     * of the callback. Any other request code, or a result code other than RESULT_OK, is reported
     * as a cancel and also finishes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, receivedIntent: Intent?) {
        if (requestCode == PurchaseFlow.REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                if (receivedIntent == null) throw ErrorCode.STORE_ERROR.fail("Received data is empty!!")
                storeService?.let {
                    it.parsePurchaseData(receivedIntent)?.let { purchase ->
                        consumePurchase(isPlayStore(), purchase, object: ConsumeCallback {
                            override fun onResult(flag: Boolean, value: Any?, text: String?) {
                                val complete = flag as Boolean
                                val orderId = value as String?
                                val message = text as String?

                                val intent = Intent()
                                if (complete) {
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.result",
                                        StoreIntents.RESULT_SUCCESS
                                    )
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.order-id",
                                        orderId
                                    )
                                } else {
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.result",
                                        StoreIntents.RESULT_FAIL
                                    )
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.code",
                                        ErrorCode.STORE_ERROR
                                    )
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.message",
                                        message
                                    )
                                    intent.putExtra(
                                        "com.alsavik.framework.store.response.purchase-phase",
                                        "PAY"
                                    )
                                }
                                setResult(Activity.RESULT_OK, intent)

                                finish()
                            }
                        })
                        // Returns before the finish at the end; the consume callback finishes the
                        // activity instead.
                        return
                    }
                }
                throw ErrorCode.STORE_ERROR.fail("Store service is null!!")
            } catch (cause: EGException) {
                if(cause.errorCode == ErrorCode.STORE_CANCEL) {
                    val result = Intent().apply {
                        putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_CANCEL)
                    }
                    setResult(Activity.RESULT_CANCELED, result)
                } else {
                    val result = Intent().apply {
                        putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_FAIL)
                        putExtra("com.alsavik.framework.store.response.code", cause.errorCode)
                        putExtra("com.alsavik.framework.store.response.message", cause.message)
                        putExtra("com.alsavik.framework.store.response.purchase-phase", "PAY")
                    }
                    setResult(Activity.RESULT_OK, result)
                }
            } catch (cause: Throwable) {
                val result = Intent().apply {
                    putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_FAIL)
                    putExtra("com.alsavik.framework.store.response.code", ErrorCode.STORE_ERROR)
                    putExtra("com.alsavik.framework.store.response.message", cause.message)
                    putExtra("com.alsavik.framework.store.response.purchase-phase", "PAY")
                }
                setResult(Activity.RESULT_OK, result)
            }
        } else {
            val cancel = Intent().apply {
                putExtra("com.alsavik.framework.store.response.result", StoreIntents.RESULT_CANCEL)
            }
            setResult(Activity.RESULT_CANCELED, cancel)
        }
        // Reached on every path except the early return after starting a consume.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must come before any content view is set, so it is called ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

        // Missing string extras become "", so a missing store code gives a null service and a LOAD
        // failure.
        val storeCode = intent.getStringExtra("com.alsavik.framework.store.store-code") ?: ""
        // The product type extra is required: without it the non-null cast throws.
        val type = intent.getSerializableExtra("com.alsavik.framework.store.product-type") as ProductType
        val itemId = intent.getStringExtra("com.alsavik.framework.store.item-id") ?: ""
        val key = intent.getStringExtra("com.alsavik.framework.store.api-key") ?: ""


        // "google" and "gps" both build a PlayStoreBilling; the activity is passed both as context
        // and as the purchase callback.
        storeService = when(storeCode) {
            "one" -> OneStoreBillingService(this, key, this)
            "google", "gps" -> PlayStoreBilling(this, key, this)
            else -> null
        }
        // Reading token here throws before loadStore runs when no one is signed in.
        loadStore(
            storeCode = storeCode, token = token,
            itemId = itemId, type = type
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after any result has been set, releasing the store connection opened in loadStore.
        storeService?.disconnect()
    }

    /**
     * Named companion, so the result constants read as StoreIntents.RESULT_SUCCESS and similar
     * inside the activity.
     */
    companion object StoreIntents {

        /** The intents PurchaseActivity is started with and answers. */
        val contract get() = StoreIntents

        /**
         * Turns a result intent into an order id: success gives the order id or "" when it is
         * missing, cancel gives "", failure throws the stored error code with its message and a
         * PURCHASE_PHASE of "LOAD" or "PAY". A missing result extra counts as a cancel, so success
         * with no order id and a cancel both return "".
         */
        fun parseResult(data: Intent): String {
            return when(data.getIntExtra("com.alsavik.framework.store.response.result", RESULT_CANCEL)) {
                RESULT_SUCCESS -> {
                    data.getStringExtra("com.alsavik.framework.store.response.order-id") ?: ""
                }
                RESULT_CANCEL -> ""
                RESULT_FAIL -> {
                    // The code extra is cast to ErrorCode with no null check, so a fail result
                    // must carry it, as every fail result set in this activity does.
                    val code = data.getSerializableExtra("com.alsavik.framework.store.response.code") as ErrorCode
                    throw code.failWith(
                        data.getStringExtra("com.alsavik.framework.store.response.message") ?: "",
                        "PURCHASE_PHASE" to (data.getStringExtra("com.alsavik.framework.store.response.purchase-phase") ?: "")
                    )
                }
                else -> throw ErrorCode.STORE_ERROR.failWith("Unknown response code.", "PURCHASE_PHASE" to "LOAD")
            }
        }

        /**
         * Each extra here is read back by onCreate under the same key; the key is passed to the
         * billing service constructor.
         */
        fun createIntent(
            activity: Activity,
            store: String,
            type: ProductType,
            itemId: String,
            key: String
        ): Intent {
            return Intent(activity, PurchaseActivity::class.java).apply {
                putExtra("com.alsavik.framework.store.store-code", store)
                putExtra("com.alsavik.framework.store.product-type", type)
                putExtra("com.alsavik.framework.store.item-id", itemId)
                putExtra("com.alsavik.framework.store.api-key", key)
            }
        }

        /**
         * Stored in the result intent as Int extras and compared back in parseResult.
         */
        private const val RESULT_SUCCESS = 0
        private const val RESULT_CANCEL = 1
        private const val RESULT_FAIL = 2
    }
}
