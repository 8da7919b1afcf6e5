package app.deferred

internal object StatusNotifier : (SdkFacade.TaskChain) -> Unit {
    override fun invoke(next: SdkFacade.TaskChain) {
        next.run()
    }
}
