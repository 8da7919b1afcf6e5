package app.eg

import com.alsavik.framework.core.ClientStatus

internal class StatusRefreshMapper(refresh: Boolean, reporter: ErrorReporter) : (ClientStatus) -> ClientStatus {
    private val refresh: Boolean
    private val reporter: ErrorReporter

    init {
        this.refresh = refresh
        this.reporter = reporter
    }

    override fun invoke(status: ClientStatus): ClientStatus {
        return mapStatus(status)
    }

    fun mapStatus(status: ClientStatus): ClientStatus {
        return if (status is ClientStatus.ReadyStatus && refresh) {
            reporter.checkAccountStatus()
        } else {
            status
        }
    }
}
