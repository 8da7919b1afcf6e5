/*
 * Launches a purchase through a function the store control supplies and turns the matching
 * activity result into an Outcome. handleResult only handles codes equal to REQUEST_CODE, then
 * calls reset on runOnce().
 */
package app.purchase.store

import android.app.Activity
import android.content.Intent
import com.alsavik.framework.core.EGException

class PurchaseFlow(control: StoreControl) : StoreRequest(control) {
    companion object {
        @JvmStatic
        fun create(control: StoreControl): PurchaseFlow = PurchaseFlow(control)

        /** Request code PurchaseActivity is started with. */
        const val REQUEST_CODE = 9715
    }

    fun startPurchase(activity: Activity, itemId: String)
        = runOnce().runOnce { control.purchase(this).let {
            // Passing REQUEST_CODE lets handleResult recognise the returned result.
            val fn = it as (Activity, Int, String) -> Any?
            fn(activity, REQUEST_CODE, itemId)
        } }

    // Only the result of PurchaseActivity is a purchase; any other activity result is Empty.
    fun handleResult(code: Int, data: Intent?): Outcome {
        if (code != REQUEST_CODE) return Outcome.Empty
        // Null data and an empty resolved string both yield Pending; only EGException becomes
        // Failure, others propagate.
        val outcome: Outcome = if (data == null) Outcome.Pending() else try {
            when (val sequence: CharSequence = control.resolve(this).let {
                val fn = it as (Intent) -> String
                fn(data)
            }) {
                "" -> Outcome.Pending()
                else -> Outcome.Success(sequence)
            }
        } catch (e: EGException) {
            Outcome.Failure(e)
        }
        // Reached for every REQUEST_CODE result unless a non-EGException escapes.
        runOnce().reset()
        return outcome
    }
}
