/*
 * Runs each StartupStep it is given immediately, on the calling thread.
 */
package app.deferred

internal object StatusNotifier : (SdkFacade.StartupStep) -> Unit {
    override fun invoke(next: SdkFacade.StartupStep) {
        next.run()
    }
}
