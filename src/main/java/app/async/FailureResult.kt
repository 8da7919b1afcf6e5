/*
 * A failed outcome: onFailure hands the stored value to its action, while onSuccess ignores its
 * action, and both return a new FailureResult.
 */
package app.async

class FailureResult(private val value: Any?): ReportResult(null) {

    private val success = true

    override fun onFailure(action: Function1<Throwable, Unit>): ReportResult {
        // The cast throws unless value is a Throwable.
        action.invoke(value as Throwable)
        return FailureResult(value)
    }

    override fun onSuccess(action: Function1<String, Unit>): ReportResult {
        return FailureResult(value)
    }
}
