package app.common

typealias ErrorReporter = app.eg.ErrorReporter

typealias CharacterData = app.eg.ParamMap
