package app.util

typealias LogTags = app.log.LogTags
