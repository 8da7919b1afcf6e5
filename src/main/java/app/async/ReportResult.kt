package app.async

/** Outcome of a report: onSuccess runs on success (message), onFailure on failure (cause). */
sealed class ReportResult(value: Any? = null) {
    abstract fun onFailure(action: (Throwable) -> Unit): ReportResult

    abstract fun onSuccess(action: (String) -> Unit): ReportResult
}
