package co.ab180.airbridge.internal

import android.app.Application
import co.ab180.airbridge.AirbridgeOption
import java.io.IOException

internal interface SdkModule {
    fun initModules()

    fun initialize(application: Application, option: AirbridgeOption)

    @Throws(IOException::class)
    fun shutdown()
}
