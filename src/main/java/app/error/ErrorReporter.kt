package app.error

typealias ErrorReporter = app.eg.ErrorReporter
