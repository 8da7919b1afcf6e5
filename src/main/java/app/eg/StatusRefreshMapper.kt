/*
 * Middle step of the status chain. When refresh is set and the service is ready, it replaces the
 * status with the result of the account check, and any other status passes through unchanged.
 */
package app.eg

import com.alsavik.framework.core.ClientStatus

internal class StatusRefreshMapper(refresh: Boolean, checker: StatusChecker) : (ClientStatus) -> ClientStatus {
    private val refresh: Boolean
    private val checker: StatusChecker

    init {
        this.refresh = refresh
        this.checker = checker
    }

    override fun invoke(status: ClientStatus): ClientStatus {
        return mapStatus(status)
    }

    fun mapStatus(status: ClientStatus): ClientStatus {
        return if (status is ClientStatus.ReadyStatus && refresh) {
            checker.checkAccountStatus()
        } else {
            status
        }
    }
}
