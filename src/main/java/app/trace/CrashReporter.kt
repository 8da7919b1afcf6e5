/*
 * Handles uncaught exceptions by sending the throwable through TraceReporter's error tracer and
 * then passing it on to the default handler that existed when this reporter was built.
 */
package app.trace

import com.alsavik.framework.core.FrameworkApi

internal class CrashReporter(private val platform: FrameworkApi) : Thread.UncaughtExceptionHandler {

    /**
     * Read once at construction, so it holds whatever handler was the default at that moment.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        reportAsync(t, e)
        defaultHandler?.uncaughtException(t, e)
    }

    private fun reportAsync(t : Thread, e: Throwable) {
        val task = Thread {
            report(e)
        }
        // run() executes the report on the calling thread, before the default handler is invoked
        task.run()
    }

    companion object {

        private fun report(t : Throwable) {
            // Needs TraceReporter.install to have registered an instance before this runs.
            TraceReporter.getInstance().errors.reportThrowable(t)
                .onSuccess(ReportLogger)
                .onFailure(ReportFailureLogger)
        }

    }
}
