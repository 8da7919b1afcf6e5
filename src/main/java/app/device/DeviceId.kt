package app.device

/** A guest identity generator (egconfiguration Account.Guest.Identity). */
interface DeviceId {
  fun getHash(): String
}

internal data class RequestParams(val alias: String?, val name: String?, val pwd: String?, val type: String?,
                                  val provider: String?, val fallback: String?, val pin: String?)
