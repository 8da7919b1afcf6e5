/*
 * Runs every submitted task on its own newly started thread, without pooling.
 */
package app.async

import java.util.concurrent.Executor

class BackgroundExecutor : Executor {
    override fun execute(task: Runnable) {
        Thread(task).start()
    }
}
