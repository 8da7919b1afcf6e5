package app.deferred

import app.async.StatusListener

/**
 * Status listener that only logs what it receives (the defaults of [StatusListener]).
 */
internal class StatusLogger : StatusListener()
