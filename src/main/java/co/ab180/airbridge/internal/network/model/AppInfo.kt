/*
 * Describes the app by version, version code and package name, each held as a string under a key
 * of the same name.
 */
package co.ab180.airbridge.internal.network.model

import co.ab180.airbridge.internal.parser.RuleWith
import co.ab180.airbridge.internal.parser.FieldKey
import co.ab180.airbridge.internal.parser.e.AppInfoRule

/**
 * versionCode is typed as String, not a number, so it is stored as text.
 */
@RuleWith(AppInfoRule::class)
internal data class AppInfo(
   @field:FieldKey("version") val version: String,
   @field:FieldKey("versionCode") val versionCode: String,
   @field:FieldKey("packageName") val packageName: String
)
