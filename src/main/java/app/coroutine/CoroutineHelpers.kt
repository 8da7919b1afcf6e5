@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import app.coroutines.ResultSink
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

internal object CoroutineHelpers {

    /**
     * Runs [startInstance] with [receiver] on the current thread.
     *
     * If the block does not suspend, [completion] is resumed directly with its result;
     * an exception thrown by the block resumes [completion] with a failure.
     */
    @JvmStatic
    @Suppress("BanUsingCallbacksNotCoroutines", "UNCHECKED_CAST")
    fun runUndispatched(startInstance: suspend Any?.() -> Any?, receiver: Any?, completion: Continuation<Any?>) {
        // Registers the completion with the debug probes
        val interceptedCompletion = probeCoroutineCreated(completion)
        var userCoroutineContinuation: Any? = null

        // The thread context of the completion is installed while the block runs and restored afterwards.
        try {
            val context = completion.context
            val oldValue = updateThreadContext(context, null)

            try {
                userCoroutineContinuation =
                    (startInstance as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, interceptedCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            interceptedCompletion.resumeWith(Result.failure(e))
            return
        }

        if (userCoroutineContinuation !== COROUTINE_SUSPENDED) {
            interceptedCompletion.resumeWith(kotlin.Result.Companion.success(userCoroutineContinuation))
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun runInScope(
        scope: ResultSink,
        receiver: Any?,
        startInstance: suspend Any?.() -> Any?
    ): Any? {

        // Runs the block directly with the scope as its continuation.
        // An exception thrown by the block is turned into a completed-exceptionally state.
        val userCoroutineContinuation = try {
            (startInstance as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, scope)
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }

        // A suspended block or a scope still waiting for its children yields COROUTINE_SUSPENDED.
        return when {
            userCoroutineContinuation === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
            else -> {
                // complete the scope with the block's result
                val result = scope.resume(userCoroutineContinuation)
                when {
                    result === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                    result is CompletedExceptionally -> throw result.cause
                    else -> result.unboxState()
                }
            }
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun runWithTimeout(
        scope: ResultSink,
        receiver: Any?,
        startInstance: suspend Any?.() -> Any?
    ): Any? {
        // Execute the coroutine synchronously and return the result
        val resultCandidate = try {
            (startInstance as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, scope)
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }

        // If it has suspended then we should return the marker
        if (resultCandidate === COROUTINE_SUSPENDED)
            return COROUTINE_SUSPENDED

        // Completes the scope with the block's result; a failure comes back as a completed-exceptionally state.
        val state = scope.resume(resultCandidate)
        return when {
            state === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            state is CompletedExceptionally -> {
                if ((state.cause as? TimeoutCancellationException)?.coroutine === scope) {
                    // A timeout of this scope itself is not rethrown; only a failure of the block is
                    if (resultCandidate is CompletedExceptionally) {
                        throw resultCandidate.cause
                    }
                    resultCandidate
                } else {
                    throw state.cause
                }
            }
            else -> state.unboxState()
        }
    }
}
