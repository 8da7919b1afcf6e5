/*
 * Starts a purchase through StoreControl and maps the activity result for request code 9705 to an
 * Outcome.
 */
package app.purchase.store

import android.app.Activity
import android.content.Intent
import app.billing.onestore.ActivityCallback
import com.alsavik.framework.core.EGException

class PurchaseRequest(control: StoreControl) : StoreRequest(control) {

	fun onActivityResult(requestCode: Int, data: Intent?): Outcome {

		if (9705 == requestCode) {
			var outcome: Outcome
			try {
				// The resolved handler returning true gives Success, and false gives Empty; an
				// EGException becomes Failure instead.
				outcome =
					if ((control.resolve(this) as (Intent?) -> Boolean)(data)) Outcome.Success(
						"OK"
					) else Outcome.Empty
			} catch (e: EGException) {
				outcome = Outcome.Failure(e)
			}
			runOnce().reset()
			return outcome
		}

		// Any other request code yields Empty.
		return Outcome.Empty
	}

	@JvmOverloads
	fun purchase(activity: Activity, callback: ActivityCallback? = null) {
		control.initialize(activity, callback)
	}

	companion object Factory {
		@JvmStatic
		fun create(control: StoreControl): PurchaseRequest = PurchaseRequest(control)
	}
}
