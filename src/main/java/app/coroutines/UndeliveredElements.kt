@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.UndeliveredElementException

// kotlinx.coroutines.internal.OnUndeliveredElement, gone from the library
internal typealias OnUndeliveredElement<E> = (E) -> Unit

internal fun <E> createCancellationHandler(onUndeliveredElement: OnUndeliveredElement<E>, element: E, context: CoroutineContext): (Throwable) -> Unit =
        { _: Throwable -> reportUndeliveredElement(onUndeliveredElement, element, context) }

/**
 * Calls [callUndeliveredElementOrNull] and reports any exceptions to the coroutine [context].
 */
internal fun <E> reportUndeliveredElement(onUndeliveredElement: OnUndeliveredElement<E>, element: E, context: CoroutineContext) {
    (callUndeliveredElementOrNull(onUndeliveredElement, element, null) as Throwable?)?.let { ex ->
        handleCoroutineException(context, ex)
    }
}

/**
 * Calls [onUndeliveredElement] and catches and returns any exceptions that it throws.
 */
internal fun <E> callUndeliveredElementOrNull(
        onUndeliveredElement: OnUndeliveredElement<E>,
        element: E,
        undeliveredElementException: UndeliveredElementException? = null
): UndeliveredElementException? =
        try {
            onUndeliveredElement(element)
            undeliveredElementException
        } catch (ex: Throwable) {
            // an exception that is already the cause is wrapped anew instead of being suppressed
            if (undeliveredElementException != null && undeliveredElementException.cause !== ex) {
                undeliveredElementException.addSuppressed(ex)
                undeliveredElementException
            } else {
                UndeliveredElementException("Exception in undelivered element handler for $element", ex)
            }
        }
