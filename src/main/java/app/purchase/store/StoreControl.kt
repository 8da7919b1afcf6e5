/*
 * Declares the store operations and an Options builder that carries test mode, platform key and
 * outcome callbacks into StoreClient.createStore. Each default callback only logs failures and
 * ignores successes. Setters mutate and return the same Options, so calls can be chained. The
 * listener setters adapt an Outcome to a ResultListener, casting the success value to the type
 * that callback expects.
 */
package app.purchase.store

import android.app.Activity
import android.content.Context
import android.util.Log
import app.async.Promise
import app.billing.onestore.ActivityCallback
import app.log.LogTags

interface StoreControl {

	fun initialize(activity: Activity, callback: ActivityCallback?)

	fun getProduct(itemId : String) : Promise

	fun purchase(request: StoreRequest): Any

	fun restore(context: Context)

	fun resolve(request: StoreRequest): Any?

	fun disconnect()

	class Options(
		private var testMode: Boolean = true,
		private var platformApkKey: String = "not.initialized",
		private var onInitialized: (Outcome) -> Unit = { outcome ->
			if (outcome is Outcome.Failure) Log.e(LogTags.TAG, "Could not initialize store.", outcome.error as Throwable?)
		},
		private var onReceiveRestores: (Outcome) -> Unit = { outcome ->
			if (outcome is Outcome.Failure) Log.e(LogTags.TAG, "Could not received restores", outcome.error as Throwable?)
		},
		private var onPurchased: (Outcome) -> Unit = { outcome ->
			if (outcome is Outcome.Failure) Log.e(LogTags.TAG, "Purchase Failure", outcome.error as Throwable?)
		}
	) {
		fun isTestMode(): Boolean = testMode

		// Unless setPlatformKey is called, the placeholder "not.initialized" is what the billing
		// service receives.
		fun getPlatformKey(): String = platformApkKey

		fun getOnInitialized(): (Outcome) -> Unit = onInitialized
		fun getOnReceiveRestores(): (Outcome) -> Unit = onReceiveRestores

		fun setPlatformKey(key: String): Options {
			this.platformApkKey = key
			return this
		}

		fun setOnInitialized(listener: ResultListener): Options {
			// A success value that is not a String throws ClassCastException from inside the
			// callback. Failures go through handleError, so a ClassCastException from onError is
			// replaced by the outcome's own error.
			onInitialized = { outcome ->
				outcome.handleSuccess { value ->
					listener.onComplete(
						value as String
					)
				}.handleFailure { error ->
					handleError(error as Throwable){ exception -> listener.onError(exception) }
				}
			}
			return this
		}

		fun setTestMode(testMode: Boolean): Options {
			this.testMode = testMode
			return this
		}

		fun setOnReceiveRestores(listener: ResultListener): Options {
			// Works like setOnInitialized, except the success value must be an Array<Order>.
			onReceiveRestores = { outcome ->
				outcome.handleSuccess { value ->
					listener.onComplete(
						value as Array<Order>
					)
				}.handleFailure { error ->
					handleError(error as Throwable) { exception -> listener.onError(exception) }
				}
			}
			return this
		}

		// A ClassCastException raised by the handler is replaced by the original error.
		private fun handleError(e: Throwable, handler: (Throwable) -> Unit) {
			try {
				handler(e)
			} catch (exception: ClassCastException) {
				// Any other exception thrown by the handler propagates unchanged.
				throw e
			}
		}
	}
}
