package app.log

/** Log tags of the platform SDK (one object; other packages name it through type aliases). */
object LogTags {
    const val TAG = "EGPlatform"
    const val base = "EGPlatform"
    const val banners = "$TAG.Banners"
    const val SIGN = "$TAG.Sign"
    const val PREFIX = base
    const val LOG_NAME = base
}
