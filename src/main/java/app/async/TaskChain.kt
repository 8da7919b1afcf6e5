/*
 * Runs a stored task on an executor and delivers its result to main-thread callbacks, with one
 * replaceable error handler. Every then or andThen call submits the task again as a new
 * FutureTask, so two then calls run it twice. then blocks an executor thread on that future and
 * posts the callback to the main looper. andThen instead builds a new chain whose task waits on
 * the future and applies the function.
 */
package app.async

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

class TaskChain(
    private val executor: Executor,
    private val task: () -> Any?
) {

    interface Callback<T> {
        fun accept(value: T)
    }

    private class ThrowingCallback : Callback<Any?> {
        override fun accept(value: Any?) {
            throw value as Throwable
        }
    }

    private class ErrorCallback(private val function: (Throwable) -> Any?) : Callback<Any?> {
        override fun accept(value: Any?) {
            val error = value as Throwable
            try {
                // If function throws a ClassCastException, for example when a typed lambda's cast
                // rejects this error, the original error is rethrown instead.
                function(error)
            } catch (ignored: ClassCastException) {
                // the handler does not accept this error type; rethrow the original error
                throw error
            }
        }
    }

    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * The default handler rethrows the error on the main thread. catchError replaces it, and the
     * last call wins.
     */
    private var errorHandler: Callback<Any?> = ThrowingCallback()

    constructor(task: () -> Any?) : this(BackgroundExecutor(), task)

    @Suppress("UNCHECKED_CAST")
    fun <T> onSuccess(callback: Callback<T>): TaskChain {
        return then { callback.accept(it as T) }
    }

    /** [then] for a function of a known result type. */
    @Suppress("UNCHECKED_CAST")
    @JvmName("thenTyped")
    fun <T> then(function: (T) -> Any?): TaskChain = then { it: Any? -> function(it as T) }

    /**
     * Returns this chain, not a new one. Errors from the task, unwrapped from ExecutionException,
     * and errors from function both go to errorHandler. The field is read only when the posted
     * block runs, so it can reflect catchError calls made after then.
     */
    fun then(function: (Any?) -> Any?): TaskChain {
        val future = submit()
        executor.execute {
            try {
                val result = future.get()
                handler.post {
                    try {
                        function(result)
                    } catch (e: Throwable) {
                        errorHandler.accept(e)
                    }
                }
            } catch (e: ExecutionException) {
                val cause = e.cause
                // Prefers the task's own exception and falls back to the wrapper only when it has
                // no cause.
                val t: Throwable = if (cause != null) cause else e
                handler.post { errorHandler.accept(t) }
            }
        }
        return this
    }

    fun onFailure(callback: Callback<Throwable>): TaskChain {
        return catchError { callback.accept(it) }
    }

    fun catchError(function: (Throwable) -> Any?): TaskChain {
        this.errorHandler = ErrorCallback(function)
        return this
    }

    /** [andThen] for a function of a known result type. */
    @Suppress("UNCHECKED_CAST")
    @JvmName("andThenTyped")
    fun <T> andThen(function: (T) -> Any?): TaskChain = andThen { it: Any? -> function(it as T) }

    /**
     * Submits this task now and returns a new chain whose task blocks on it, applies function, and
     * unwraps ExecutionException so the real cause reaches the error handler.
     */
    fun andThen(function: (Any?) -> Any?): TaskChain {
        val future = submit()
        val chain = TaskChain(executor) {
            try {
                function(future.get())
            } catch (e: ExecutionException) {
                val cause = e.cause
                throw if (cause != null) cause else e
            }
        }
        // Copies the current handler, so later catchError calls on this chain do not reach the new
        // one.
        chain.errorHandler = errorHandler
        return chain
    }

    /**
     * Each call starts a separate run of task.
     */
    private fun submit(): Future<Any?> {
        val future = FutureTask { task() }
        executor.execute(future)
        return future
    }
}
