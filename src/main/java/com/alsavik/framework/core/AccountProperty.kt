package com.alsavik.framework.core

import app.async.ApiRequest
import app.async.ParentedBase
import app.device.PersistentDeviceId
import app.purchase.model.Provider

class AccountProperty(
    parent: ParentedBase
): ParentedBase(parent) {
    val providers = mutableListOf<ProviderProperty>()

    val guest = GuestProperty(this)
    val reporter = ReporterProperty()
    val facebook: ProviderProperty
        get() = getOrCreateProvider(Provider.FACEBOOK)
    val google: ProviderProperty
        get() = getOrCreateProvider(Provider.GOOGLE)

    fun configureFacebook(define: ProviderProperty.() -> Unit) : ProviderProperty {
        val prop = facebook
        prop.define()
        return prop
    }
    fun configureGoogle(define: ProviderProperty.() -> Unit) : ProviderProperty {
        val prop = google
        prop.define()
        return prop
    }
    fun configureGuest(define: GuestProperty.() -> Unit) {
        this.guest.define()
    }

    private fun getOrCreateProvider(provider: Provider) : ProviderProperty {
        for (prop in providers) {
            if (provider == prop.provider)
                return prop
        }
        return ProviderProperty(this, provider)
    }

    class ProviderProperty(
        protected override val parent: ParentedBase,
        val provider: Provider,
        scopes: Array<String> = arrayOf()
    ): ParentedBase(parent) {
        var scopes: Array<String> = scopes
            private set

        fun setScopesFromCsv(perms: String) = setScopes(*perms.split(",").toTypedArray())

        fun setScopes(vararg perms: String): AccountProperty {
            scopes = perms.map { it.trim() }.toTypedArray()
            val ap = parent as AccountProperty
            for (prop in ap.providers) {
                if (prop.provider == this.provider)
                    return ap
            }
            ap.providers.add(this)
            return ap
        }
    }
    /** Where crash reports go. */
    class ReporterProperty(var endpoint: String = ApiRequest.TRACE_URL)

    data class GuestProperty(
        private val account: ParentedBase,
        var identityGenerator: Class<*> = PersistentDeviceId::class.java
    ): ParentedBase(account) {
        override fun toString(): String =
            "GuestProperty(parent=$account, identityGenerator=$identityGenerator)"
    }
}
