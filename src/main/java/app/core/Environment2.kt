package app.core

import app.session.SessionManager2
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.support.InstanceHolder

internal class Environment2 private constructor(
    private val platform: FrameworkApi,
    private val auth: SessionManager2
){
    private var status = "not.initialized"
    private var mode: Mode = Mode.LIVE

    companion object Installer {

        private val holder = InstanceHolder()

        fun install(ctx: FrameworkApi) {
            holder.register(Environment2(ctx, ctx.getComponent(SessionManager2::class.java)))
        }

    }

}
