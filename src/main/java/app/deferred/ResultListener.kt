package app.deferred

/**
 * Listener the game gives to a [BackgroundTask]: success, error, or exit when the user cancels.
 */
abstract class ResultListener : BackgroundTask.Listener {
    abstract fun onSuccess(value: Any?)
    abstract fun onError(t: Throwable)
    abstract fun onExit()

    override fun success(value: Any?) = onSuccess(value)
    override fun error(t: Throwable) = onError(t)
    override fun complete() {}
    override fun onCancel() = onExit()
}
