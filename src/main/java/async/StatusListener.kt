package async

/** The status listener as the game (Java) names it. */
abstract class StatusListener : app.async.StatusCallback()
