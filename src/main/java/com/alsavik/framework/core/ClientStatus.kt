package com.alsavik.framework.core

import java.util.Date

/**
 * Client status sealed class.
 *
 * Represents the current operational status of the framework client
 * as derived from the server state.
 */
sealed class ClientStatus {
    /**
     * Failed status.
     *
     * @property cause The throwable that caused the failure
     */
    class FailedStatus(val cause: Throwable) : ClientStatus()

    /**
     * Blocked status.
     *
     * @property code Denial code
     * @property message Denial message
     * @property expire Expiry date
     */
    class BlockedStatus(val code: String, val message: String, val expire: Date) : ClientStatus()

    /**
     * Maintenance status.
     *
     * Reported while the server state is under maintenance.
     *
     * @property url URL of the maintenance notice
     * @property message Additional information message
     * @property expire Expiry date
     */
    class MaintenanceStatus(val url: String, val message: String, val expire: Date) : ClientStatus()

    /**
     * Ready status.
     *
     * Client is ready for use.
     */
    object ReadyStatus : ClientStatus()

    /**
     * Terminated status: this version of the app is no longer served.
     *
     * @property region The region reported by the server state
     */
    class TerminatedStatus(val region: String) : ClientStatus()
}
