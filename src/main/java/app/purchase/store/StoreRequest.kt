/*
 * Base for requests bound to one StoreControl.
 */
package app.purchase.store

abstract class StoreRequest(
    protected val control: StoreControl
) {
	enum class Stage {
		REQUEST, RESOLVE
	}

	companion object {
		/**
		 * One RunOnce is shared by every request.
		 */
		private val runOnceInstance = RunOnce()

		fun runOnce() : RunOnce {
			return runOnceInstance
		}

		fun requestStage() : Stage {
			return Stage.REQUEST
		}

		fun resolveStage() : Stage {
			return Stage.RESOLVE
		}
	}
}
