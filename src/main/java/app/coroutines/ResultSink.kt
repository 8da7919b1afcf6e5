/*
 * Runs a block as a child job and delivers its final state, value or failure, to the caller's
 * suspended continuation through afterResume or afterCompletion.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.coroutines.recoverResult

/**
 * Scoped coroutine that hands its result back to [continuation].
 */
internal open class ResultSink(context: CoroutineContext, @JvmField val continuation: Continuation<Any?>) :
    AbstractCoroutine<Any?>(context, true, true), CoroutineStackFrame  {

    /**
     * Marks it scoped, so a failure reaches the caller as its result instead of cancelling the
     * parent.
     */
    final override val isScopedCoroutine: Boolean get() = true

    final override val callerFrame: CoroutineStackFrame?
        get() = continuation as? CoroutineStackFrame

    // no stack trace element of its own
    final override fun getStackTraceElement(): StackTraceElement? = null

    /**
     * Already runs in the caller's context, so the caller is resumed directly; recoverResult turns
     * an exceptional state into a failure Result.
     */
    override fun afterResume(value: Any?) {
        continuation.resumeWith(recoverResult(value, continuation))
    }

    // JobSupport.makeCompletingOnce: completes with the block's result, answers the new state
    fun resume(value: Any?): Any? = (this as AbstractCoroutine<Any?>).makeCompletingOnce(value)

    /**
     * May run on another thread, so it resumes through the caller's dispatcher and honours the
     * caller's cancellation.
     */
    override fun afterCompletion(value: Any?) {
        continuation.intercepted().resumeCancellableWith(recoverResult(value, continuation))
    }
}
