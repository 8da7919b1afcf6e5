/*
 * Runs one task on an executor and exposes its outcome as a blocking value and as chained
 * callbacks on the main looper. Each Promise owns a ResultHolder that is completed once, with the
 * task's value or its error. then and catchWith each queue a job that blocks on this holder, posts
 * the callback to the main thread, and completes a fresh holder wrapped in a new Promise.
 */
package app.async

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executor

class Promise private constructor(
    private val result: ResultHolder,
    private val executor: Executor
) {

    /**
     * Callbacks from then and catchWith are posted here, so they run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private constructor(result: ResultHolder) : this(result, BackgroundExecutor())

    /**
     * Starts the task at construction; a thrown error is stored in place of a value.
     */
    constructor(task: Callable<Any>) : this(ResultHolder()) {
        executor.execute {
            try {
                result.complete(task.call())
            } catch (e: Throwable) {
                result.complete(e)
            }
        }
    }

    constructor(task: () -> Any) : this(Callable { task() })

    /**
     * Blocks until the task finishes and rethrows a stored error. Avoid calling it on the main
     * thread for a promise from then or catchWith, because that holder is completed by a block
     * posted to the main thread.
     */
    @Throws(Throwable::class)
    fun get(): Any {
        return result.await()
    }

    @Throws(Throwable::class)
    fun await(): Any = get()

    fun thenWith(callback: ResultCallback<Any>): Promise {
        return then { callback.onResult(it) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> then(callback: ResultCallback<T>): Promise = thenWith(callback as ResultCallback<Any>)

    @Suppress("UNCHECKED_CAST")
    fun catchError(callback: ResultCallback<Throwable>): Promise = catchWith(callback as ResultCallback<Any>)

    /**
     * The new promise carries the original value, not what function returns. If this promise
     * failed, function is skipped and the error passes on. If function throws, that error replaces
     * the value.
     */
    fun then(function: (Any) -> Any): Promise {
        val newResult = ResultHolder()
        executor.execute {
            try {
                val value = result.await()
                handler.post {
                    try {
                        function(value)
                        newResult.complete(value)
                    } catch (e: Throwable) {
                        newResult.complete(e)
                    }
                }
            } catch (e: Throwable) {
                newResult.complete(e)
            }
        }
        return Promise(newResult, executor)
    }

    /**
     * A success passes through unchanged. On an error the callback runs on the main thread, and
     * the new promise still holds the original error unless the callback throws something other
     * than ClassCastException.
     */
    fun catchWith(callback: ResultCallback<Any>): Promise {
        val newResult = ResultHolder()
        executor.execute {
            try {
                val value = result.await()
                newResult.complete(value)
            } catch (e: Throwable) {
                handler.post {
                    try {
                        callback.onResult(e)
                        newResult.complete(e)
                    } catch (ignored: ClassCastException) {
                        // the handler does not accept this error type; pass the original error on
                        newResult.complete(e)
                    } catch (t: Throwable) {
                        newResult.complete(t)
                    }
                }
            }
        }
        // Built with the one-argument constructor, so the new promise gets a fresh
        // BackgroundExecutor instead of sharing this one.
        return Promise(newResult)
    }

    // Holds a single value or error; waiters block until it is set once.
    private class ResultHolder {
        @Volatile
        private var value: Any? = null
        private val lock = java.lang.Object()
        @Volatile
        private var pending: Boolean = true

        /**
         * Waits under the lock while pending. Any stored Throwable is thrown, so a task that
         * returns a Throwable also makes get throw.
         */
        @Throws(Throwable::class)
        fun await(): Any {
            synchronized(lock) {
                while (pending) {
                    lock.wait()
                }
                if (value is Throwable) {
                    throw value as Throwable
                }
                return value!!
            }
        }

        /**
         * Only the first call stores a result; later calls are ignored.
         */
        fun complete(result: Any) {
            synchronized(lock) {
                if (pending) {
                    value = result
                    pending = false
                    lock.notifyAll()
                }
            }
        }
    }
}
