package logging

typealias LogTags = app.log.LogTags
