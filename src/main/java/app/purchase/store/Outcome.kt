package app.purchase.store

sealed class Outcome {

	fun interface Callback {
		fun accept(value: Any?)
	}

	fun onPending(callback: Callback): Outcome = runIfPending { callback.accept(null) }

	fun runIfPending(action: () -> Unit): Outcome = when (this) {
		is Success -> this
		is Failure -> this
		is Pending -> { action() ; this }
		is Empty -> this
	}

	fun onSuccess(callback: Callback): Outcome = handleSuccess { callback.accept(it) }

	fun handleSuccess(action: (Any?) -> Unit) = when (this) {
		is Success -> { action(this.value); this }
		is Failure -> this
		is Pending -> this
		is Empty -> this
	}

	fun onFailure(callback: Callback): Outcome {
		return handleFailure { callback.accept(it) }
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
