package app.purchase.store

import android.app.Activity
import android.content.Intent
import com.alsavik.framework.core.EGException

class PurchaseFlow(control: StoreControl) : StoreRequest(control) {
    companion object {
        @JvmStatic
        fun create(control: StoreControl): PurchaseFlow = PurchaseFlow(control)
    }

    fun startPurchase(activity: Activity, itemId: String)
        = runOnce.runOnce { control.purchase(this).let {
            val fn = it as (Activity, Int, String) -> Any?
            fn(activity, 9715, itemId)
        } }

    fun handleResult(code: Int, data: Intent): Outcome {
        val outcome: Outcome = try {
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
        runOnce.reset()
        return outcome
    }
}
