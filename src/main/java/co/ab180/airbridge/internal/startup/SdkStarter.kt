package co.ab180.airbridge.internal.startup

import android.content.Context
import co.ab180.airbridge.internal.SdkLog
import co.ab180.airbridge.internal.storage.helper.DatabaseHelper

/** Marks the SDK as started for the app, once per process. */
internal object SdkStarter {
    @Volatile
    var sdkVersion: String? = null
        private set

    fun start(context: Context, databaseHelper: DatabaseHelper, sdkVersion: String) {
        this.sdkVersion = sdkVersion
        SdkLog.logger.log("Airbridge SDK $sdkVersion started for ${context.packageName} (${databaseHelper.javaClass.simpleName})")
    }
}
