package app.async

typealias StatusListener = StatusCallback
