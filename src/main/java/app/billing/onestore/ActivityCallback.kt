package app.billing.onestore

import app.purchase.store.Outcome

/** Result of a store activity (ONE store sign-in): Success("OK") or Failure(EGException). */
interface ActivityCallback {
    fun onResult(outcome: Outcome)
}
