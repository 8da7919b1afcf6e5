package app.async

/** Observer of a value (the session): onChanged hands the value on to onSession and onUpdate. */
interface Monitorable {
    fun onChanged(value: Any?) {
        if (value != null) onSession(value)
        onUpdate(value)
    }

    fun onSession(session: Any) {}

    fun <T> onUpdate(properties: T?) {}
}

interface MonitorContainer<T> {
    fun addObserver(monitor: Monitorable)
    fun removeObserver(monitor: Monitorable)
    fun addMonitor(monitor: Monitorable) = addObserver(monitor)
}
