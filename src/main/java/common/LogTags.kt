package common

typealias LogTags = app.log.LogTags
