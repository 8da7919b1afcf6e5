/*
 * Success side of ReportResult: onSuccess hands its action the value's string form, and onFailure
 * skips its action.
 */
package app.async

class SuccessResult(private val value: Any?) : ReportResult() {
    private val present = true

    override fun onFailure(action: (Throwable) -> Unit): ReportResult {
        return SuccessResult(value)
    }

    override fun onSuccess(action: (String) -> Unit): ReportResult {
        action(value.toString())
        return SuccessResult(value)
    }
}
