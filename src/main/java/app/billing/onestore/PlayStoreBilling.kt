/*
 * Connects the app's store abstraction to Google Play Billing: it opens a BillingClient, queries
 * product details and owned purchases, launches purchase flows, consumes purchases and checks each
 * purchase's RSA signature against a Base64 public key. connect must run first, because purchase,
 * consume, queryPurchases and getProduct all go through the nullable billingClient and skip the
 * store call while it is null. A purchase started by purchase comes back through
 * onPurchasesUpdated, which packs the result code, purchase JSON and signature into an Intent for
 * the callback. parsePurchaseData later reads that same Intent, verifies it and copies the account
 * id into developerPayload. getProduct is the one blocking call: it waits on a lock until the
 * async details query answers.
 */
package app.billing.onestore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import app.async.ErrorCode
import app.log.LogTags
import app.purchase.model.ConsumeCallback
import app.purchase.store.Product
import app.purchase.store.ProductType
import app.purchase.store.PurchaseFlow
import app.purchase.store.StoreRequest
import app.trace.TraceReporter
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.alsavik.framework.store.PurchaseActivity
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Key for the numeric result, used both in getProduct's internal Bundle and in the Intent extras
 * that onPurchasesUpdated writes and parsePurchaseData reads.
 */
private const val DATA_RESPONSE_CODE = "RESPONSE_CODE"

private const val DATA_PAYLOAD = "payload"

/**
 * This key and the signature key below are written by onPurchasesUpdated and read back by
 * parsePurchaseData, so the two must stay identical.
 */
private const val DATA_PURCHASE_DATA = "INAPP_PURCHASE_DATA"

private const val DATA_PURCHASE_SIGNATURE = "INAPP_DATA_SIGNATURE"

private const val DATA_PRODUCT = "PRODUCT"

/**
 * Returned as storeName and passed into the PurchaseActivity intent by the REQUEST launcher.
 */
private const val STORE_ID = "gps"

class PlayStoreBilling(
    private val context: Context,
    private val encodedApiKey: String,
    private val callback: PurchaseCallback?
) : StoreService, PurchasesUpdatedListener {

    companion object {
        /**
         * Sentinel value of encodedApiKey; when the key equals it, verifySignature throws instead
         * of attempting verification.
         */
        private const val API_NOT_INITIALIZED = "not.initialized"
        private const val ALGORITHM_KEY = "RSA"
        private const val ALGORITHM_SIGNATURE = "SHA1withRSA"
    }

    /**
     * RESOLVE-stage handler for PurchaseFlow requests; it turns the result Intent into the
     * purchase string through PurchaseActivity's contract.
     */
    private object PurchaseDataExtractor : (Intent) -> String {
        override fun invoke(data: Intent): String =
            PurchaseActivity.contract.parseResult(data)
    }

    /**
     * Null means not connected. It is set by connect and cleared by disconnect, by a failed setup
     * and when the service disconnects.
     */
    private var billingClient: BillingClient? = null

    /**
     * Returns true only when the signature verifies over the UTF-8 bytes of purchaseData. A
     * malformed Base64 key or signature throws rather than returning false.
     */
    private fun verifySignature(purchaseData: String, signature: String) =
        when (encodedApiKey) {
            API_NOT_INITIALIZED ->
                throw ErrorCode.STORE_SIGNATURE_MISMATCH.toException("API Signature has not been initialized.")

            else ->
                KeyFactory.getInstance(ALGORITHM_KEY)
                    .generatePublic(X509EncodedKeySpec(Base64.decode(encodedApiKey, Base64.DEFAULT)))
                    .let {
                        Signature.getInstance(ALGORITHM_SIGNATURE).run {
                            initVerify(it)
                            update(purchaseData.toByteArray(Charsets.UTF_8))
                            verify(Base64.decode(signature.toByteArray(Charsets.UTF_8), Base64.DEFAULT))
                        }
                    }
        }

    /**
     * Ending the connection and nulling the client makes isConnected false, so the next connect
     * builds a fresh client.
     */
    override fun disconnect() {
        billingClient?.endConnection()
        billingClient = null
    }

    override fun initialize(activity: Activity, type: ActivityCallback?) {
        throw UnsupportedOperationException("Not implemented yet.")
    }

    private fun onConsumeResult(
        consumeCallback: ConsumeCallback?,
        billingResult: BillingResult,
        purchaseToken: String
    ) {
        // Only OK counts as a successful consume; every other code is passed through to the caller
        // and also reported.
        val success = billingResult.responseCode == BillingClient.BillingResponseCode.OK
        val message = when {
            success -> null
            else -> "Could not consume!! : BILLING_RESPONSE_RESULT_${billingResult.responseCode}"
        }

        // The caller is told before the error is traced, so a failure inside the trace reporter
        // cannot keep the result from reaching the callback.
        consumeCallback?.onResult(success, billingResult.responseCode, message)

        if (!success) {
            TraceReporter.getInstance().reportError(
                LogTags.PREFIX + ".PLAYSTORE.CONSUME",
                Exception(message ?: "")
            )
        }
    }

    override fun consume(bill: JSONObject, consumeCallback: ConsumeCallback?) {
        // getString throws JSONException when the bill has no purchaseToken. If billingClient is
        // null, nothing is sent and consumeCallback is never called.
        val params = ConsumeParams.newBuilder().setPurchaseToken(bill.getString("purchaseToken")).build()
        billingClient?.consumeAsync(params) { result: BillingResult, purchaseToken: String ->
            onConsumeResult(consumeCallback, result, purchaseToken)
        }
    }

    private fun onProductDetailsForPurchase(
        itemId: String,
        payload: String,
        activity: Activity,
        billingResult: BillingResult,
        productDetailsResult: QueryProductDetailsResult
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // first throws NoSuchElementException if the returned list holds no product with this
            // id, so no billing flow starts.
            val productDetails = productDetailsResult.productDetailsList.first { it.productId == itemId }
            val billingParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams
                            .newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    )
                )
                .setObfuscatedAccountId(payload)
                .build()
            // The outcome of this flow is delivered to onPurchasesUpdated, because connect
            // registered this object as the client's listener.
            billingClient?.launchBillingFlow(activity, billingParams)
        }
    }

    /**
     * Two async steps: the query for the item's details runs first, then
     * onProductDetailsForPurchase launches the flow only on an OK result.
     */
    override fun purchase(activity: Activity, itemId: String, type: ProductType, payload: String) {
        billingClient?.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(itemId)
                            .setProductType(getProductType(type)).build()
                    )
                ).build()
        ) { result: BillingResult, detailsResult: QueryProductDetailsResult ->
            onProductDetailsForPurchase(
                itemId,
                payload,
                activity,
                result,
                detailsResult
            )
        }
    }

    /**
     * Blocks the calling thread until Play answers, so it must not run on a thread the billing
     * callback needs. Any result other than a non-null Product ends in an exception.
     */
    override fun getProduct(itemId: String, type: ProductType): Product {
        val purchaseBundle = Bundle()
        val query = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(itemId)
                        .setProductType(getProductType(type)).build()
                )
            )
        // With no client the bundle stays empty, and the outcome rests on what getResponseCode
        // makes of the missing code.
        with(billingClient != null) {
            if (this) {
                val lock = Object()
                // Written on the callback thread and read under the lock, so a callback that
                // finishes before the caller locks does not leave the caller waiting.
                var inProgress = true
                billingClient?.queryProductDetailsAsync(
                    query.build()
                ) { result: BillingResult, detailsResult: QueryProductDetailsResult ->
                    try {
                        when {
                            result.responseCode == BillingClient.BillingResponseCode.OK -> {
                                val details = detailsResult.productDetailsList.first { it.productId == itemId }

                                purchaseBundle.putInt(DATA_RESPONSE_CODE, result.responseCode)
                                // Only one-time offers carry oneTimePurchaseOfferDetails. For a
                                // subscription no Product is stored, and the OK branch below
                                // throws "Could not verify product".
                                details.oneTimePurchaseOfferDetails?.let {
                                    purchaseBundle.putSerializable(
                                        DATA_PRODUCT, Product(
                                            details.productId,
                                            details.title,
                                            BigInteger(
                                                it.priceAmountMicros.toString()
                                            ).divide(BigInteger.valueOf(1000000L)),
                                            it.priceCurrencyCode,
                                            details.toString()
                                        )
                                    )
                                }
                            }

                            else -> purchaseBundle.putInt(DATA_RESPONSE_CODE, result.responseCode)
                        }
                    } finally {
                        // Runs in finally so the waiting caller wakes even when first throws. In
                        // that case the bundle has no response code.
                        inProgress = false
                        synchronized(lock) {
                            lock.notifyAll()
                        }
                    }
                }

                // Block the caller until the asynchronous product query has answered.
                synchronized(lock) {
                    if (inProgress) {
                        lock.wait()
                    }
                }
            }
        }

        // The code is re-read from the bundle for each message; it holds the same value every
        // time.
        return when (getResponseCode(purchaseBundle)) {
            BillingResponseCode.OK -> purchaseBundle.getSerializable(DATA_PRODUCT) as Product?
                ?: throw ErrorCode.STORE_ERROR.toException("Could not verify product!! : BILLING_RESPONSE_RESULT_${getResponseCode(purchaseBundle)}")

            BillingResponseCode.FEATURE_NOT_SUPPORTED -> throw ErrorCode.STORE_ERROR.toException("Feature is not supported by Play Store on the current device : BILLING_RESPONSE_RESULT_${getResponseCode(purchaseBundle)}")
            else -> throw ErrorCode.STORE_ERROR.toException("Could not verify product!! : BILLING_RESPONSE_RESULT_${getResponseCode(purchaseBundle)}")
        }
    }

    override val storeName: String
        get() = STORE_ID

    private class BillingSetupListener(
        private val function: (StoreService, Exception?) -> Unit,
        private val store: PlayStoreBilling
    ) : BillingClientStateListener {
        /**
         * Clearing the client means the next connect starts a new connection instead of reusing
         * the dead one.
         */
        override fun onBillingServiceDisconnected() {
            store.billingClient = null
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                store.billingClient = null
                // The client is nulled before the error is reported, so a retry from inside the
                // callback through connect builds a new client.
                function(store, ErrorCode.STORE_INITIALIZING_FAIL.toException("Fail to initialize store : BILLING_RESPONSE_RESULT_${billingResult.responseCode}"))
                return
            }
            function(store, null)
        }
    }

    private fun isConnected(): Boolean =
        billingClient != null

    override fun connect(function: (StoreService, Exception?) -> Unit) {
        // A client that exists is treated as ready, even if its setup has not finished yet.
        if (isConnected()) {
            function(this, null)
            return
        }

        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()

        // function runs later from BillingSetupListener, not from inside connect.
        billingClient?.startConnection(BillingSetupListener(function, this))
    }

    /**
     * The REQUEST-stage launcher always starts PurchaseActivity for an IN_APP product and passes
     * the encoded key. Any request other than a PurchaseFlow throws.
     */
    private fun createRequestLauncher(request: StoreRequest): Function3<Activity, Int, String, *> {
        if (request is PurchaseFlow) {
            return { activity: Activity, requestCode: Int, itemId: String ->
                activity.startActivityForResult(
                    PurchaseActivity.contract.createIntent(activity, storeName, ProductType.IN_APP, itemId, encodedApiKey),
                    requestCode
                )
            }
        }

        throw ErrorCode.STORE_ERROR.toException("Not support this function (javaClass) in Google Play Store.")
    }

    private fun createResolveHandler(request: StoreRequest): Function1<Intent, String> {
        if (request is PurchaseFlow) {
            return PurchaseDataExtractor
        }

        throw ErrorCode.STORE_ERROR.toException("Not support this function (javaClass) in Google Play Store.")
    }

    /**
     * Returns a function rather than a result: a launcher taking (activity, requestCode, itemId)
     * for REQUEST, or an Intent-to-String parser for RESOLVE.
     */
    override fun execute(request: StoreRequest, stage: StoreRequest.Stage): Any = when (stage) {
        StoreRequest.Stage.REQUEST -> createRequestLauncher(request)
        StoreRequest.Stage.RESOLVE -> createResolveHandler(request)
    }

    private fun onPurchasesQueried(
        listener: PurchaseListener,
        billingResult: BillingResult,
        purchaseList: List<Purchase>
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Pairs each purchase's JSON with its own signature by position. Any purchase whose
            // check fails or throws is dropped silently, not reported.
            purchaseList.map(Purchase::getOriginalJson)
                .zip(purchaseList.map(Purchase::getSignature))
                .forEach { (purchaseData, signature) ->
                    if (runCatching { verifySignature(purchaseData, signature) }.getOrDefault(false)) {
                        listener.onPurchase(purchaseData)
                    }
                }
        }
        // Called for every result code, so the listener always learns the query ended, even after
        // an error or an empty list.
        listener.onComplete()
    }

    override fun queryPurchases(type: ProductType, listener: PurchaseListener) {
        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(getProductType(type)).build()
        ) { result: BillingResult, purchases: List<Purchase> ->
            onPurchasesQueried(listener, result, purchases)
        }
    }

    override fun parsePurchaseData(data: Intent): String = with(data) {
        // A missing extra reads as 0 and is mapped through fromCode like any other code.
        val responseCode = BillingResponseCode.fromCode(getIntExtra(DATA_RESPONSE_CODE, 0))
        if (responseCode != BillingResponseCode.OK) {
            throw ErrorCode.STORE_ERROR.toException("Purchasing has failed - $responseCode")
        }

        val purchaseData = getStringExtra(DATA_PURCHASE_DATA) ?: ""
        val signature = getStringExtra(DATA_PURCHASE_SIGNATURE)
        if (verifySignature(purchaseData, signature ?: "")) {
            JSONObject(purchaseData).get("obfuscatedAccountId").let {
                JSONObject(purchaseData)
                    .put("developerPayload", it)
                    .toString()
            }
        } else {
            throw ErrorCode.STORE_SIGNATURE_MISMATCH.toException("Does not match signature!!")
        }
    }

    /**
     * Maps the app's two product kinds onto Play's SUBS and INAPP strings.
     */
    private fun getProductType(type: ProductType) =
        when (type) {
            ProductType.SUBS -> BillingClient.ProductType.SUBS
            ProductType.IN_APP -> BillingClient.ProductType.INAPP
        }

    /**
     * Only the payload goes into the bundle; activity, itemId and type are not stored.
     */
    override fun createPurchaseBundle(
        activity: Activity,
        itemId: String,
        type: ProductType,
        payload: String
    ) = Bundle().apply {
        putString(DATA_PAYLOAD, payload)
    }

    /**
     * getInt returns 0 when the key is absent, as after a failed or skipped product query.
     */
    private fun getResponseCode(bundle: Bundle): BillingResponseCode =
        BillingResponseCode.fromCode(bundle.getInt(DATA_RESPONSE_CODE))

    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) =
        callback?.onPurchaseResult(
            billingResult.responseCode,
            Intent().apply {
                putExtra(DATA_RESPONSE_CODE, billingResult.responseCode)
                // All purchases share the same two extra keys, so with several purchases each put
                // replaces the last, and the Intent carries only the final purchase. With a null
                // list only the response code is set.
                list?.forEach {
                    putExtra(DATA_PURCHASE_DATA, it.originalJson)
                    putExtra(DATA_PURCHASE_SIGNATURE, it.signature)
                }
            }
        ) ?: Unit
}
