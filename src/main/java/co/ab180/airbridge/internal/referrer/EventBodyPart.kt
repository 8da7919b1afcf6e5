package co.ab180.airbridge.internal.referrer

import co.ab180.airbridge.internal.data.model.AppSetIdInfo
import co.ab180.airbridge.internal.data.model.GalaxyStoreInstallReferrerInfo
import co.ab180.airbridge.internal.data.model.HuaweiInstallReferrerInfo
import co.ab180.airbridge.internal.data.model.MetaInstallReferrerInfo

internal data class EventBodyPart(
        val googleInstallReferrer: AppSetIdInfo? = null,
        val huaweiInstallReferrer: HuaweiInstallReferrerInfo? = null,
        val galaxyStoreInstallReferrer: GalaxyStoreInstallReferrerInfo? = null,
        val metaInstallReferrer: MetaInstallReferrerInfo? = null,
        val installTimestamp: Long? = null,
    ) {
        val googleInstallReferrerText: String? get() = googleInstallReferrer?.installReferrer

        /** Install begin time of the Google referrer, converted from seconds to milliseconds. */
        val googleInstallBeginTimeMillis: Long?
            get() = googleInstallReferrer?.installBeginTimeSeconds?.let { it * 1000L }

        /** Referrer click time of the Google referrer, converted from seconds to milliseconds. */
        val googleReferrerClickTimeMillis: Long?
            get() = googleInstallReferrer?.referrerClickTimeSeconds?.let { it * 1000L }
    }
