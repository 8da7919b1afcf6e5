/*
 * Represents a result in one of four states; each handler runs its action only when the outcome is
 * in the matching state and returns the same instance, so handlers can be chained. The typed
 * Callback variants cast the stored value unchecked and delegate to the lambda forms.
 */
package app.purchase.store

sealed class Outcome {

	fun interface Callback<T> {
		fun accept(value: T)
	}

	@Suppress("UNCHECKED_CAST")
	fun <T> onPending(callback: Callback<T>): Outcome = runIfPending { callback.accept(null as T) }

	fun runIfPending(action: () -> Unit): Outcome = when (this) {
		is Success -> this
		is Failure -> this
		is Pending -> { action() ; this }
		is Empty -> this
	}

	@Suppress("UNCHECKED_CAST")
	fun <T> onSuccess(callback: Callback<T>): Outcome = handleSuccess { callback.accept(it as T) }

	fun handleSuccess(action: (Any?) -> Unit) = when (this) {
		is Success -> { action(this.value); this }
		is Failure -> this
		is Pending -> this
		is Empty -> this
	}

	@Suppress("UNCHECKED_CAST")
	fun <T> onFailure(callback: Callback<T>): Outcome {
		return handleFailure { callback.accept(it as T) }
	}

	fun handleFailure(action: (Any?) -> Unit) :Outcome {
		when (this) {
			is Success -> return this
			is Failure -> {
				action(this.error)
				return this
			}
			is Pending -> return this
			is Empty -> return this
		}
	}

	class Pending : Outcome()

	object Empty : Outcome()

	class Failure(val error: Any?) : Outcome()

	class Success(val value: Any?) : Outcome()
}
