/*
 * Picks a billing backend from the in-app store preference and wraps it in a StoreController built
 * from the caller's Options. A single StoreClient is kept in an InstanceHolder, so install must
 * run before getInstance, and getInstance turns holder failures into ErrorCode exceptions.
 */
package app.purchase.store

import android.app.Application
import android.content.Context
import app.async.AppPreferences
import app.async.ErrorCode
import app.billing.onestore.OneStoreBillingService
import app.billing.onestore.PlayStoreBilling
import com.alsavik.framework.core.EGException
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.support.InstanceHolder

class StoreClient(
	private val platform: FrameworkApi,
	private val app: Application
) {
	/**
	 * Read once at construction, so a later change to the preference does not affect createStore
	 * or getStoreName on this instance.
	 */
	private val storeName = platform.getComponent(AppPreferences::class.java).getInAppStore()

	@Throws(EGException::class)
	fun createStore(option: StoreControl.Options): StoreControl {
		// "google" and "gps" both select PlayStoreBilling, and any other value, including an empty
		// string, throws STORE_INITIALIZING_FAIL before a controller is built.
		val store = when(storeName) {
			"google", "gps" -> PlayStoreBilling(app, option.getPlatformKey(), null)
			"one" -> OneStoreBillingService(app, option.getPlatformKey(), null)
			else -> throw ErrorCode.STORE_INITIALIZING_FAIL.toException("Could not find store.")
		}
		return StoreController(
			app, platform, store, option.isTestMode(), option.getOnInitialized(), option.getOnReceiveRestores()
		)
	}

	fun getStoreName(): String {
		return storeName
	}

	companion object Client {

		private val instanceHolder = InstanceHolder()

		fun install(ctx: FrameworkApi, app: Context) {
			// The cast throws ClassCastException if the application context is not an Application.
			val application = app.applicationContext as Application
			instanceHolder.register(StoreClient(ctx, application))
		}

		@JvmStatic
		fun getInstance(): StoreClient {
			return try {
				instanceHolder.getInstance() as StoreClient
			} catch (failure: InstanceHolder.Failure) {
				val message = failure.message!!
				// NotInitialized maps to CLIENT_NOT_INITIALIZED and DuplicateRegister to
				// CLIENT_INITIALIZING_FAIL, so callers only ever see ErrorCode exceptions here.
				when (failure) {
					is InstanceHolder.Failure.NotInitialized -> throw ErrorCode.CLIENT_NOT_INITIALIZED.toException(message)
					is InstanceHolder.Failure.DuplicateRegister -> throw ErrorCode.CLIENT_INITIALIZING_FAIL.toException(message)
				}
			}
		}
	}
}
