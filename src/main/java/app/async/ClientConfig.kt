package app.async

/** The "Client" part of egconfiguration: app id, client id, secret and version. */
class ClientConfig(parent: ParentedBase) : ParentedBase(parent) {
    private var _appId = ""
    private var _clientId = ""
    private var _secret = ""
    private var _version = ""

    val appId: String get() = _appId
    val clientId: String get() = _clientId
    val secret: String get() = _secret
    val version: String get() = _version

    fun setAppId(value: String) { _appId = value }
    fun setClientId(value: String) { _clientId = value }
    fun setSecret(value: String) { _secret = value }
    fun setVersion(value: String) { _version = value }
}

typealias Registry = ChildContext
