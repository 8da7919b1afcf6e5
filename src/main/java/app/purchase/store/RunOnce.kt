package app.purchase.store

class RunOnce {
    private class LockHolder private constructor() {
        companion object {
            @JvmField
            val instance = LockHolder()
        }
    }

    @Volatile
    private var running: Boolean = false

    // Runs the block only if no run is in progress; reset() allows the next one.
    fun runOnce(block: () -> Unit) {
        if (running) return
        synchronized(LockHolder.instance) {
            if (!running) {
                running = true
            } else return
        }

        block()
    }

    fun reset() {
        if (running) synchronized(LockHolder.instance) {
            if (running) running = false
        }
    }
}
