package app.purchase.model

import app.device.SyncResult

/** The pending sync a [SyncHandler] decides on: run it (forced), report it, or stop it. */
interface SyncJob {
    fun onSuccess()

    fun onError(t: Throwable)

    fun runSync(): SyncResult

    fun stop()
}
