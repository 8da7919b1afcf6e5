/*
 * Connects to the One Store purchase and sign-in clients, starts purchases through a separate
 * purchase activity, checks RSA signatures on purchase data, looks up products and owned
 * purchases, and consumes purchases. `connect` has to run first, because it builds both clients.
 * Until then the `?.` calls on the clients do nothing. `disconnect` and a lost service connection
 * clear the clients again. Purchase results arrive in `onPurchasesUpdated`, which repacks them
 * into an Intent under the same extra keys that `parsePurchaseData` later reads. `getProduct`
 * blocks its caller until the asynchronous product query answers.
 */
package app.billing.onestore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import app.async.ErrorCode
import app.async.TaskChain
import app.purchase.model.ConsumeCallback
import app.purchase.store.Product
import app.purchase.store.ProductType
import app.purchase.store.PurchaseFlow
import app.purchase.store.StoreRequest
import app.trace.TraceReporter
import app.log.LogTags
import app.customtabs.DeviceIdProvider
import app.purchase.store.Outcome
import com.alsavik.framework.core.EGException
import com.alsavik.framework.store.PurchaseActivity
import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONException
import org.json.JSONObject

/**
 * `encodedApiKey` is a Base64 X.509 RSA public key. It is used for the local signature checks, is
 * handed to the purchase client builder, and goes into the purchase activity intent.
 */
class OneStoreBillingService(
    private val context: Context,
    private val encodedApiKey: String,
    private val resultCallback: PurchaseCallback?
) : StoreService, PurchasesUpdatedListener {
    /**
     * This name is passed into the `PurchaseActivity` intent so that the activity can tell which
     * store launched it.
     */
    override val storeName: String
        get() = "one"
    private var signInClient: GaaSignInClient? = null
    private var purchaseClient: PurchaseClient? = null

    /**
     * Converts to the store's product type strings, so subscriptions map to "auto".
     */
    private fun ProductType.toStr(): String =
        when (this) {
            ProductType.IN_APP -> "inapp"
            ProductType.SUBS -> "auto"
        }

    /**
     * This becomes true as soon as `connect` builds the client, before `onSetupFinished` has
     * reported whether setup worked.
     */
    private fun isConnected() = purchaseClient!=null
    /**
     * Reads "RESPONSE_CODE" with `Bundle.getInt`, so a bundle without that key yields 0.
     */
    private fun Bundle.toResponseCode(): StoreErrorCode = StoreErrorCode.fromInt(getInt("RESPONSE_CODE"))
    /**
     * Decodes the key again on every call and checks a SHA512withRSA signature over the UTF-8
     * bytes of the purchase JSON. The sentinel key "not.initialized" throws
     * `STORE_SIGNATURE_MISMATCH`, and a malformed key or malformed Base64 also throws rather than
     * returning false.
     */
    private fun verifySignature(purchaseData: String, signature: String): Boolean {
        if (encodedApiKey == "not.initialized") {
            throw ErrorCode.STORE_SIGNATURE_MISMATCH.toException("API Signature has not been initialized.")
        } else {
            val decodedKey = Base64.decode(encodedApiKey, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(decodedKey)
            val keyFactory = KeyFactory.getInstance("RSA")
            val publicKey = keyFactory.generatePublic(keySpec)
            val sign = Signature.getInstance("SHA512withRSA")
            sign.initVerify(publicKey)

            sign.update(purchaseData.toByteArray())
            return sign.verify(Base64.decode(signature, Base64.DEFAULT))
        }
    }

    /**
     * Does nothing if `connect` has not yet created `signInClient`, and in that case the callback
     * never fires. A successful sign-in reports Success("OK") on the main thread. A failed one is
     * thrown as `ACCOUNT_NOT_EXIST`, and when it is caught as an `EGException` it is reported as
     * Failure on the main thread.
     */
    override fun initialize(activity: Activity, callback: ActivityCallback?) {
        signInClient?.launchSignInFlow(activity) { result ->
            try {
                if (result.isSuccessful) {
                    DeviceIdProvider.runOnMainThreadTask { callback?.onResult(Outcome.Success("OK")) }
                } else {
                    throw ErrorCode.ACCOUNT_NOT_EXIST.toException(result.message)
                }
            } catch (e: EGException) {
                DeviceIdProvider.runOnMainThreadTask { callback?.onResult(Outcome.Failure(e)) }
            }
        }
    }

    /**
     * Pairs each purchase's JSON with its signature by index. Purchases whose check fails or
     * throws are dropped without notice.
     */
    override fun queryPurchases(type: ProductType, listener: PurchaseListener) {
        purchaseClient?.queryPurchasesAsync(type.toStr()) { result, list ->
            if (!result.isFailure && list != null) {
                val purchasesString = list.map { it.originalJson }
                val signatures = list.map { it.signature }
                val purchases = purchasesString.zip(signatures)
                purchases.forEach {
                    if (runCatching { verifySignature(it.first, it.second) }.getOrDefault(false)) {
                        listener.onPurchase(it.first)
                    }
                }
            }
            // Runs after a failed query or a null list as well, but not when `purchaseClient` is
            // null, because then the whole query is skipped.
            listener.onComplete()
        }
    }

    @Throws(EGException::class)
    override fun parsePurchaseData(data: Intent): String {
        // A missing "RESPONSE_CODE" extra is read as 0 before it is mapped.
        val responseCode = data.getIntExtra("RESPONSE_CODE", 0).let { StoreErrorCode.fromInt(it) }
        if (responseCode != StoreErrorCode.OK) {
            throw ErrorCode.STORE_ERROR.toException("Purchasing has failed - $responseCode")
        }
        val purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA")

        val dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE")

        // Null data or a null signature is replaced with an empty string before the check.
        if (!verifySignature(purchaseData ?: "", dataSignature ?: "")) {
            throw ErrorCode.STORE_SIGNATURE_MISMATCH.toException("Does not match signature!!")
        }
        return purchaseData ?: ""
    }

    /**
     * Returns a function value that the caller has to cast. REQUEST gives an (Activity,
     * requestCode, productId) lambda that starts `PurchaseActivity` for result, always as IN_APP.
     * RESOLVE gives the contract's `parseResult`. Any request that is not a `PurchaseFlow` throws
     * `STORE_ERROR`.
     */
    override fun execute(request: StoreRequest, stage: StoreRequest.Stage): Any {
        return when (stage) {
            StoreRequest.Stage.REQUEST -> when (request) {
                is PurchaseFlow -> { activity: Activity, requestCode: Int, productId: String ->
                    activity.startActivityForResult(
                        PurchaseActivity.contract.createIntent(
                            activity,
                            storeName,
                            ProductType.IN_APP,
                            productId,
                            encodedApiKey
                        ), requestCode
                    )
                }
                else -> throw ErrorCode.STORE_ERROR.toException("Not support this function (javaClass) in One App Store.")
            }
            StoreRequest.Stage.RESOLVE -> when (request) {
                is PurchaseFlow -> PurchaseActivity.contract::parseResult
                else -> throw ErrorCode.STORE_ERROR.toException("Not support this function (javaClass) in One App Store.")
            }
        }
    }

    /**
     * Clearing `purchaseClient` makes `isConnected` false, so the next `connect` rebuilds both
     * clients. `signInClient` is left unchanged here.
     */
    override fun disconnect() {
        purchaseClient?.endConnection()
        purchaseClient = null
    }

    /**
     * When a client already exists, `f` is called at once. Otherwise both clients are built, this
     * service is registered as the purchase listener, and `f` is called from `onSetupFinished`.
     */
    override fun connect(f: (StoreService, Exception?) -> Unit) {
        if (isConnected()) {
            f(this, null)
        } else {
            signInClient = GaaSignInClient.getClient(context)
            purchaseClient = PurchaseClient.newBuilder(context)
                .setListener(this)
                .setBase64PublicKey(encodedApiKey)
                .build()
            purchaseClient?.startConnection(object : PurchaseClientStateListener {
                override fun onSetupFinished(result: IapResult?) {
                    // NEED_LOGIN becomes `STORE_NEED_SESSION`, and a null result or any other
                    // failure becomes `STORE_INITIALIZING_FAIL`. A response code equal to
                    // NEED_UPDATE matches no branch and throws nothing, so the chain reaches
                    // `then` and `f` reports no error.
                    TaskChain {
                        when {
                            result != null && result.isSuccess -> {
                                return@TaskChain null
                            }
                            result != null && result.responseCode == StoreErrorCode.NEED_LOGIN.getCode() -> {
                                throw ErrorCode.STORE_NEED_SESSION.toException("Need session to use store.")
                            }
                            result == null || result.responseCode != StoreErrorCode.NEED_UPDATE.getCode() -> {
                                throw ErrorCode.STORE_INITIALIZING_FAIL.toException("Fail to initialize store")
                            }
                        }
                    }.then {
                        f(this@OneStoreBillingService, null)
                    }.catchError { ex ->
                        f(this@OneStoreBillingService, ex as? Exception ?: Exception(ex))
                    }
                }

                // Both clients are dropped here, so a later `connect` builds new ones.
                override fun onServiceDisconnected() {
                    purchaseClient = null
                    signInClient = null
                }
            })
        }

    }

    override fun purchase(
        activity: Activity,
        itemId: String,
        type: ProductType,
        payload: String,
    ) {
        //No Implement on this Store (But We have to override the method)
    }

    /**
     * `getProduct` blocks until its callback runs, so this must not be called on the thread that
     * delivers that callback. The product type sent to the store is always "inapp"; `type` only
     * affects the product lookup. The purchase result comes through `onPurchasesUpdated`, and the
     * returned bundle carries only the payload.
     */
    override fun createPurchaseBundle(
        activity: Activity,
        itemId: String,
        type: ProductType,
        payload: String,
    ): Bundle {
        val product = getProduct(itemId, type)
        val purchaseParams = PurchaseFlowParams.newBuilder()
            .setProductId(product.itemId)
            .setProductName(product.name)
            .setDeveloperPayload(payload)
            .setProductType("inapp")
            .build()

        purchaseClient?.launchPurchaseFlow(activity, purchaseParams)
        return Bundle().apply {
            putString("payload", payload)
        }
    }

    /**
     * Turns the asynchronous detail query into a blocking call: the result is copied into a local
     * bundle, and the calling thread waits on a lock until the callback signals.
     */
    override fun getProduct(itemId: String, type: ProductType): Product {
        val bundle = Bundle()
        val queryProductDetailsParams =
            ProductDetailsParams.newBuilder()
                .setProductIdList(
                    arrayListOf(itemId))
                .setProductType(type.toStr())

        // Have to sync request
        if (purchaseClient != null) {
            // The flag is checked under the lock before waiting, so a callback that has already
            // finished is not waited for.
            val mLock = Object()
            var isWait = true
            purchaseClient?.queryProductDetailsAsync(
                queryProductDetailsParams.build()
            ) { result, mutableList ->
                try {
                    if (result.isSuccess) {
                        mutableList?.let {
                            // `first` throws if no detail has the requested id, and the `finally`
                            // block below still releases the waiting thread.
                            it.first { detail -> detail.productId == itemId }?.let { productDetailItem ->
                                bundle.putInt("RESPONSE_CODE", result.responseCode)
                                bundle.putSerializable("PRODUCT", Product(
                                    itemId = productDetailItem.productId,
                                    name = productDetailItem.title,
                                    price = BigInteger(productDetailItem.priceAmountMicros.toString()).divide(
                                        BigInteger.valueOf(1000000)
                                    ),
                                    currency = productDetailItem.priceCurrencyCode,
                                    originalJson = productDetailItem.originalJson
                                ))
                            }
                        }
                    } else {
                        // Only the code is stored here, so the `when` below takes its error
                        // branches.
                        bundle.putInt("RESPONSE_CODE", result.responseCode)
                    }
                } finally {
                    isWait = false
                    synchronized(mLock) { mLock.notifyAll() }
                }
            }
            // Blocks the caller until the callback clears `isWait` and notifies.
            synchronized(mLock) { if (isWait) mLock.wait() }
        }

        // Even with an OK code, a missing "PRODUCT" entry still throws `STORE_ERROR`.
        return when (bundle.toResponseCode()) {
            StoreErrorCode.OK -> bundle.getSerializable("PRODUCT") as Product?
                ?: throw ErrorCode.STORE_ERROR.toException("Could not verify product!! : BILLING_RESPONSE_RESULT_${bundle.toResponseCode()}")
            StoreErrorCode.ERROR_FEATURE_NOT_SUPPORTED -> throw ErrorCode.STORE_ERROR.toException(
                "Feature is not supported by One Store on the current device : BILLING_RESPONSE_RESULT_${bundle.toResponseCode()}"
            )
            else -> throw ErrorCode.STORE_ERROR.toException("Could not verify product!! : BILLING_RESPONSE_RESULT_${bundle.toResponseCode()}")
        }
    }

    /**
     * Wraps the whole bill JSON as purchase data. The callback gets the success flag, the response
     * code and an error message that is null on success. Failures are also sent to
     * `TraceReporter`. If `purchaseClient` is null, the callback is never called.
     */
    @Throws(JSONException::class)
    override fun consume(bill: JSONObject, callback: ConsumeCallback?) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseData(PurchaseData(bill.toString()))
            .build()

        purchaseClient?.consumeAsync(consumeParams) { result, data ->
            val errorMessage = if (result.isFailure) {
                "Could not consume!! : BILLING_RESPONSE_RESULT_${result.responseCode}"
            } else {
                null
            }
            callback?.onResult(!result.isFailure, result.responseCode, errorMessage)
            if (result.isFailure) TraceReporter.getInstance().reportError("${LogTags.LOG_NAME}.ONESTORE.CONSUME", Exception(errorMessage ?: ""))
        }
    }

    /**
     * A null result is reported with the ERROR code.
     */
    override fun onPurchasesUpdated(result: IapResult?, purchases: List<PurchaseData>?) {
        val data = Intent().apply {
            putExtra("RESPONSE_CODE", result?.responseCode)
            // Each `putExtra` overwrites the same keys, so for several purchases the intent
            // carries only the data and signature of the last one.
            purchases?.let { it ->
                it.map {
                    putExtra("INAPP_PURCHASE_DATA", it.originalJson)
                    putExtra("INAPP_DATA_SIGNATURE", it.signature)
                }
            }
        }
        resultCallback?.onPurchaseResult(result?.responseCode ?: StoreErrorCode.ERROR.getCode(), data)
    }

    companion object

}
