package app.core

internal enum class Mode {
    LIVE
}
