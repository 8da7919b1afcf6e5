package app.deferred

/**
 * Server resources of the start script, keyed "<group>.<key>" (e.g. "approval.service").
 */
data class ResourceBundle(val items: Map<String, String>)
