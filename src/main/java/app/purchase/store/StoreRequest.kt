package app.purchase.store

abstract class StoreRequest(
    protected val control: StoreControl
) {
	enum class Stage {
		REQUEST, RESOLVE
	}

	companion object {
		private val runOnceInstance = RunOnce()
		private val requestStageValue = Stage.REQUEST
		private val resolveStageValue = Stage.RESOLVE

		fun runOnce() : RunOnce {
			return runOnceInstance
		}

		fun requestStage() : Stage {
			return requestStageValue
		}

		fun resolveStage() : Stage {
			return resolveStageValue
		}
	}
}
