package app.deferred

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.async.BackgroundExecutor
import java.util.concurrent.Callable
import java.util.concurrent.Executor

typealias Task = BackgroundTask

class BackgroundTask(private val task: (Listener, Options) -> Unit) {
  private val handler: Handler = Handler(Looper.getMainLooper())
  /**
   * Register callback when task successfully finished execution.
   */
  private var onSuccess: (Any?) -> Unit = { }
  /**
   * Callback invoked when the task reports completion.
   */
  private var onComplete: () -> Unit = { }
  /**
   * Register callback when the task runs into exception.
   */
  private var onError: (Throwable) -> Unit = { t -> Log.e(javaClass.name, "Default exception handler : " + t.message, t) }
  /**
   * Callback invoked when the task is cancelled by the user.
   */
  private var onExit: () -> Unit = { }
  /**
   * Generic set of options that affects the way the task is executed.
   */
  private val options: Options = Options()

  // The work runs once, on the executor, from construction; execute() does not run it again.
  constructor(work: Callable<Any?>, executor: Executor = BackgroundExecutor()) : this({ _, _ -> }) {
    // Work starts here, before any handler can be set; callbacks are read when the posted delivery
    // runs on the main thread, not when work starts.
    runOnExecutor({ work.call() }, executor)
  }

  private fun runOnExecutor(task: () -> Any?, executor: Executor) {
    executor.execute { runTask(task) }
  }

  private fun runTask(task: () -> Any?) {
    try {
      val r = task()
      // Results and errors are posted to the main looper, so onSuccess and onError run there, not
      // on the executor thread.
      handler.post { deliverResult(r) }
    } catch (ex: Exception) {
      handler.post { deliverError(ex) }
    }
  }

  private fun deliverResult(r: Any?) {
    onSuccess(r)
  }

  private fun deliverError(t: Exception) {
    onError(t)
  }

  /**
   * Receives the result (or the error) of the task.
   */
  interface Acceptor<T> {
    fun accept(result: T)
  }

  /**
   * Receives what the task reports.
   */
  interface Listener {
    fun success(value: Any?)
    fun error(t: Throwable)
    fun complete()
    /**
     * Reports the message through success(), not complete().
     */
    fun onComplete(message: String) = success(message)
    fun onCancel() {}
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> setSuccessAcceptor(acceptor: Acceptor<T>): BackgroundTask {
    return setSuccessHandler { acceptor.accept(it as T) }
  }

  fun <T> setOnSuccess(acceptor: Acceptor<T>): BackgroundTask = setSuccessAcceptor(acceptor)

  fun <T> setOnError(acceptor: Acceptor<T>): BackgroundTask = setErrorAcceptor(acceptor)

  fun setSuccessHandler(f: (Any?) -> Unit): BackgroundTask {
    this.onSuccess = f
    return this
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> setErrorAcceptor(acceptor: Acceptor<T>): BackgroundTask {
    // A ClassCastException thrown inside accept, such as an error of the wrong type, makes the
    // original error rethrow.
    onError = { t ->
      try {
        acceptor.accept(t as T)
      } catch (cc: ClassCastException) {
        throw t
      }
    }
    return this
  }

  /**
   * Runs the task and its callbacks synchronously on the calling thread.
   */
  fun execute() {
    try {
      task(object : Listener {
        override fun success(value: Any?) {
          onSuccess(value)
        }

        override fun error(t: Throwable) {
          onError(t)
        }

        override fun complete() {
          this@BackgroundTask.onComplete()
        }

        override fun onCancel() {
          onExit()
        }

      }, options)
    } catch (ex: Throwable) {
      onError(ex)
    }

  }

  fun put(key: String, value: Any): BackgroundTask {
    options.options[key] = value
    return this
  }

  /**
   * Replaces all four callbacks, including the default error logger.
   */
  fun setListener(l: Listener) {
    onSuccess = { l.success(it) }
    onComplete = { l.complete() }
    onError = { t -> l.error(t) }
    onExit = { l.onCancel() }
  }

  class Options(val options: HashMap<String, Any?> = HashMap()) {
    /**
     * Returns null both for a missing key and for a key stored with null.
     */
    operator fun get(key: String): Any? {
      return if (this.options.containsKey(key)) {
        this.options[key]
      } else {
        null
      };
    }
  }
}
