/*
 * Creates one Environment from a FrameworkApi and the SessionStore component it supplies, and
 * registers it in a private InstanceHolder when install is called.
 */
package app.core

import app.session.SessionStore
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.support.InstanceHolder

internal class Environment private constructor(
    private val platform: FrameworkApi,
    private val auth: SessionStore
){
    private var status = "not.initialized"
    private var mode: Mode = Mode.LIVE

    companion object Installer {

        private val holder = InstanceHolder()

        fun install(ctx: FrameworkApi) {
            holder.register(Environment(ctx, ctx.getComponent(SessionStore::class.java)))
        }

    }

}
