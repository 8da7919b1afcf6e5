package app.deferred

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.alsavik.framework.core.PlatformInitProvider
import com.dorvira.cabal.androidtv.CabalActivity
import com.dorvira.spicedownloader.PatchService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.PrintStream

/** What the host gives the SDK screens and push tests: the SDK start, the game activity, the engine's calls. */
object GameHost {
    /** Lines the engine stand-in printed (its calls from Java), since the first [game]. */
    val engine = StringBuffer()

    fun startSdk() = Robolectric.setupContentProvider(PlatformInitProvider::class.java)

    /** CabalActivity as the launcher opens it, after the game's OpenMPSDK. */
    fun game(): CabalActivity {
        if (System.out !is Tee) System.setOut(Tee(System.out))
        startSdk()
        val app = RuntimeEnvironment.getApplication()
        val binder = Robolectric.buildService(PatchService::class.java).create().get()
            .onBind(Intent(app, PatchService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PatchService::class.java), binder)
        return Robolectric.buildActivity(CabalActivity::class.java).setup().get().also {
            it.OpenMPSDK()
            idleUntil { true }
        }
    }

    /** Runs the main looper until [done] holds (background work and server calls finish meanwhile). */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for [ms] (for what must not happen). */
    fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        idleUntil(ms + 5_000) { System.currentTimeMillis() >= end }
    }

    private class Tee(out: PrintStream) : PrintStream(out, true) {
        override fun println(x: String?) {
            if (x != null && x.startsWith("[engine]")) engine.append(x).append('\n')
            super.println(x)
        }
    }
}
