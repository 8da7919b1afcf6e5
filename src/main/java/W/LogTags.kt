package W

typealias LogTags = app.log.LogTags
