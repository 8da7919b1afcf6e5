package app.logging

typealias LogTags = app.log.LogTags
