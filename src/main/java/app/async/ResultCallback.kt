package app.async

/** Callback of a [Promise] (Java `async.ResultCallback`). */
interface ResultCallback<T> {
    fun onResult(value: T)
}
