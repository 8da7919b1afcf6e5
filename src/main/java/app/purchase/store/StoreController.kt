/*
 * Puts a StoreService behind StoreControl. Construction connects to the store and reports the
 * result through onInit, then runs a restore if restoreOnInit is set. A restore consumes each
 * pending purchase and registers it with the server. It then fetches the server's restore list and
 * passes it to onReceiveRestores. Server calls use the SessionStore token and run off the caller's
 * thread.
 */
package app.purchase.store

import android.app.Activity
import android.content.Context
import app.async.ApiRequest
import app.async.AppPreferences
import app.async.ErrorCode
import app.async.Promise
import app.async.TaskChain
import app.billing.onestore.ActivityCallback
import app.billing.onestore.PurchaseListener
import app.billing.onestore.StoreService
import app.deferred.SdkFacade
import app.purchase.model.ConsumeCallback
import app.session.SessionStore
import app.session.SessionToken
import com.alsavik.framework.core.FrameworkApi
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger

class StoreController(
    private val context: Context,
    private val platformContext: FrameworkApi,
    private val store: StoreService,
    private val restoreOnInit: Boolean,
    private val onInit: (Outcome) -> Any?,
    private val onReceiveRestores: (Outcome) -> Any?,
) : StoreControl {
    /**
     * The SessionStore is looked up once at construction, and readToken reads it again for each
     * request.
     */
    private val session: SessionStore = platformContext.getComponent(SessionStore::class.java)

    init {
        // Connecting starts in init, so onInit can fire as soon as the object exists.
        loadStore()
    }

    override fun disconnect() = store.disconnect()

    override fun initialize(activity: Activity, callback: ActivityCallback?)
        = store.initialize(activity, callback)

    override fun getProduct(itemId: String): Promise
        = Promise { store.getProduct(itemId, ProductType.IN_APP) }

    override fun purchase(request: StoreRequest): Any
        = store.execute(request, StoreRequest.requestStage())

    // Every unconsumed purchase is consumed and granted first; then the server's restore list is read once.
    override fun restore(context: Context) {
        // The count starts at 1 to stand for the query's own onComplete. Each purchase adds 1, and
        // each consume result takes 1 away. With two purchases the count goes 1→3 and then back to
        // 0, so receiveRestores runs once, after everything has finished.
        val pending = AtomicInteger(1)
        val done = { if (pending.decrementAndGet() == 0) receiveRestores() }
        store.queryPurchases(ProductType.IN_APP, object
            : PurchaseListener {
            override fun onPurchase(purchase: String) {
                // The increment comes before verifyPurchase because that method can call back
                // synchronously on failure. Counting afterwards could reach zero too early.
                pending.incrementAndGet()
                verifyPurchase(context, purchase, object
                    : ConsumeCallback {
                    override fun onResult(success: Boolean, code: Any?, message: String?) {
                        // The count drops on failure too, so one bad purchase cannot block the
                        // restore list.
                        done()
                    }
                })
            }

            override fun onComplete() {
                done()
            }
        })
    }

    private fun receiveRestores() {
        TaskChain {
            StoreApi.execute(ApiRequest.RestoreRequest(readToken())) as JSONArray
        }.then { result ->
            val restores = result as JSONArray
            // getString throws if an element lacks order_id or product_id, and that throw ends in
            // catchError.
            val orders = Array(restores.length()) { i ->
                val jso: JSONObject = restores.get(i) as JSONObject
                Order(jso.getString("order_id"), jso.getString("product_id"))
            }
            onReceiveRestores(Outcome.Success(orders))
        }
        .catchError { onReceiveRestores(Outcome.Failure(it)) }
    }

    override fun resolve(request: StoreRequest): Any?
        = store.execute(request, StoreRequest.resolveStage())

    /**
     * A non-null exception reports Failure and returns, so no restore runs without a connection.
     */
    private fun loadStore() = store.connect(onCallback@{ e: Exception? ->
        if (e != null) {
            onInit(Outcome.Failure(e))
            return@onCallback
        }

        onInit(Outcome.Success(store.storeName))
        if (restoreOnInit) restore(context)
    })

    private fun verifyPurchase(context: Context, purchase: String, callback: ConsumeCallback) {
        try {
            val prefs: AppPreferences = SdkFacade.getInstance(context).config
            val bo: JSONObject = JSONObject(purchase).apply {
                if (!has("developerPayload") && has("obfuscatedAccountId"))
                    put("developerPayload", get("obfuscatedAccountId"))
            }

            // The server is asked to grant the item only after the store has consumed it
            // successfully.
            store.consume(bo, object : ConsumeCallback {
                override fun onResult(success: Boolean, responseCode: Any?, msg: String?) {
                    // StoreApi.execute blocks on the network, so it runs on a new thread instead
                    // of in the consume callback.
                    Thread {
                        var orderId: String? = null
                        var error: String? = msg
                        if (success) try {
                            // gameServer is sent only when it is configured as a non-empty value.
                            if (prefs.gameServer.isNotEmpty())
                                bo.put("gameServer", prefs.gameServer)

                            val jso: JSONObject = StoreApi.execute(
                                ApiRequest.StorePayRequest(
                                    readAppId(),
                                    readToken(),
                                    bo.getString("productId"),
                                    store.storeName,
                                    URLEncoder.encode(bo.toString(), "utf-8")
                                )
                            ) as JSONObject
                            // A missing order_id throws here and is caught below, leaving orderId
                            // null.
                            orderId = jso.getString("order_id")
                        } catch (e: Exception) {
                            error = e.message
                        }

                        // Success means an order id came back. A failed consume passes on its own
                        // msg.
                        callback.onResult(orderId != null, orderId, error)
                    }.start()
                }
            })
        } catch(e: Exception) {
            // Errors from parsing the purchase or reading the config are reported on the caller's
            // thread.
            callback.onResult(false, null, e.message)
        }
    }

    private fun readAppId(): String = platformContext.region

    private fun readToken(): String {
        // readToken throws TOKEN_EMPTY when no one is signed in. verifyPurchase catches this and
        // reports it as the error message.
        if (!session.isSignedIn) throw ErrorCode.TOKEN_EMPTY.create("It's necessary to sign in.")
        // This cast requires the session to be a SessionToken; any other type throws
        // ClassCastException.
        return (session.session as SessionToken).token
    }
}
