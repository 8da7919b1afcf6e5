package com.alsavik.framework.core

import android.content.Context
import android.content.res.Resources
import app.async.ConfigDsl
import app.async.ServiceRegistry
import app.device.PersistentDeviceId
import app.device.PlainDeviceId
import app.device.TimedDeviceId
import org.json.JSONObject
import java.util.Locale
import java.util.Scanner

class ConfigLoader(
    private val context: Context,
    private val rawResourceId: Int? = null
) {
    private fun findIdentityClass(identity: String) : Class<*> {
        return when (identity.uppercase(Locale.getDefault())) {
            "INSTANT" -> TimedDeviceId::class.java
            "APP" -> PersistentDeviceId::class.java
            "DEVICE" -> PlainDeviceId::class.java
            else -> throw Exception("Could not find user identity generator type. : $identity")
        }
    }

    fun loadConfig(): ConfigDsl {
        try {
            val resId = rawResourceId ?: context.resources.getIdentifier(
                "egconfiguration",
                "raw",
                context.packageName
            )

            val builder = StringBuilder()
            Scanner(context.resources.openRawResource(resId)).use { scanner ->
                while (scanner.hasNextLine()) {
                    builder.append(scanner.nextLine()).append('\n')
                }
            }
            val json = JSONObject(builder.toString())

            return ServiceRegistry.config {
                if (json.has("Client")) {
                    json.getJSONObject("Client").also {
                        defineClient {
                            setAppId(if (it.has("AppId")) it.getString("AppId") else "")
                            setClientId(if (it.has("ClientId")) it.getString("ClientId") else "")
                            setSecret(if (it.has("Secret")) it.getString("Secret") else "")
                            setVersion(if (it.has("Version")) it.getString("Version") else "")
                        }
                    }
                }

                if (json.has("Account")) {
                    val jsonAccount = json.getJSONObject("Account")

                    defineCore {
                        // read guest identity configuration
                        if (jsonAccount.has("Guest")) {
                            jsonAccount.getJSONObject("Guest").also {
                                configureGuest {
                                    if (it.has("Identity"))
                                        identityGenerator = findIdentityClass(it.getString("Identity"))
                                }
                            }
                        }

                        // read facebook configuration
                        if (jsonAccount.has("Facebook")) {
                            jsonAccount.getJSONObject("Facebook").also {
                                configureFacebook {
                                    if (it.has("Scopes")) {
                                        this.setScopesFromCsv(it.getString("Scopes"))
                                    }
                                }
                            }
                        }

                        if (jsonAccount.has("Google")) {
                            val jsonGoogle = jsonAccount.getJSONObject("Google")
                            configureGoogle {
                                if (jsonGoogle.has("Scopes")) {
                                    this.setScopesFromCsv(jsonGoogle.getString("Scopes"))
                                }
                            }
                        }
                    }
                }
            }
        } catch (nfException: Resources.NotFoundException) {
            return ConfigDsl()
        }
    }

    companion object
}
