/*
 * Runs each task at once on the calling thread, inside execute.
 */
package app.async

import java.util.concurrent.Executor

internal class DirectExecutor : Executor {
    override fun execute(task: Runnable) {
        task.run()
    }
}
