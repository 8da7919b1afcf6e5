/*
 * SdkFacade puts one shared entry point over a FrameworkApi core and pulls its preferences,
 * banner, token and settings components from that core when it is built. Status loads
 * asynchronously through TaskChain, and dispatchStatus sends each status variant to the matching
 * listener callback. The notice, dashboard and web-page openers return Task objects that read an
 * option map and choose a custom tab, a dialog or a web view. The startup flow links configured
 * step names into a StartupStep chain, and each step moves on only by running the step it is
 * handed.
 */
package app.deferred

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.util.Log
import app.async.ApiRequest
import app.async.AppPreferences
import app.async.BannerManager
import app.async.ErrorCode
import app.async.SettingsStore
import app.async.StatusListener
import app.common.CharacterData
import app.eg.StatusChecker
import app.log.LogTags
import app.notify.FcmTokenManager
import app.session.SessionManager
import app.ui.BannerDialogFragment
import app.ui.ContractDialog
import app.ui.NoticeDialog
import app.web.NoticeBuilder
import app.web.NoticeStore
import app.web.TabLauncher
import com.alsavik.framework.core.ClientStatus
import com.alsavik.framework.core.EGException
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.support.InstanceHolder
import com.alsavik.framework.ui.activities.WebViewActivity
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale

/**
 * The constructor is private, so callers get instances through Factory.getInstance or
 * Factory.create.
 */
class SdkFacade private constructor(private val core: FrameworkApi) {

    val config: AppPreferences = core.getComponent(AppPreferences::class.java)

    val banners: BannerManager = core.getComponent(BannerManager::class.java)

    private val tokenManager = core.getComponent(FcmTokenManager::class.java)

    private val resources = core.getComponent(SettingsStore::class.java)

    /**
     * This getter calls StatusChecker.instance() on every access instead of caching it in a field.
     */
    val statusChecker: StatusChecker get() = StatusChecker.instance()
    fun getLanguage(): String = config.locale.language
    val locale: Locale get() = config.locale

    val authSession: SessionManager get() = SessionManager.instance()

    fun addStatusListener(listener: StatusListener) {
        // A failure that is not an EGException is wrapped as API_REQUEST_FAIL, with an empty
        // message when the cause has none; a successful result is cast to ClientStatus before
        // dispatch.
        app.async.TaskChain { core.loadStatus }
                .catchError { t ->
                    listener.onFailed(if (t is EGException) t
                                    else ErrorCode.API_REQUEST_FAIL.toExceptionWithCause(t.message?: "" , t))
                }
                .then { status ->
                    dispatchStatus(status as ClientStatus, listener)
                }
    }

    private fun dispatchStatus(status: ClientStatus, listener: StatusListener) {
        // ReadyStatus registers the listener with StatusChecker instead of calling it back
        // directly; every other variant passes its fields to one listener callback.
        when (status) {
            is ClientStatus.ReadyStatus -> StatusChecker.instance().register(listener, false)
            is ClientStatus.TerminatedStatus -> listener.onRegion(status.region)
            is ClientStatus.MaintenanceStatus -> listener.onUpdate(status.url, status.message, status.expire)
            is ClientStatus.BlockedStatus ->
                listener.onBlocked(status.message, status.code, status.expire)
            is ClientStatus.FailedStatus -> listener.onFailed(status.cause)
        }
    }

    // Fetches the notice for the placement and shows it in a custom tab or a dialog.
    fun openNotice(activity: Activity, placement: String): Task = Task { _, opt ->
        app.async.TaskChain {
            val body = ApiRequest.NoticeRequest(
                    core.region, getLanguage(), placement).send().body()
            // If the response lacks "status" or "url", getBoolean or getString throws, and
            // catchError below only logs it, so no notice appears.
            val json = JSONObject(String(body, Charsets.UTF_8))
            json.getBoolean("status") to json.getString("url")

        }.then { result ->
            val (isNeedDisplay, url) = result as Pair<*, *>
            // A notice appears only when the server returns status true and a non-empty url.
            if (url is String && url.isNotEmpty() && isNeedDisplay == true) {
                val store = NoticeStore(activity)
                // By default chrome tabs are on and skipping is off.
                val isUseChromeTabs = opt["use-chrome-tabs"] as Boolean? ?: true
                val isUseSkip = opt["use-skip"] as Boolean? ?: false

                val builder = if (isUseSkip)
                    NoticeBuilder(activity, placement) else null

                // When skipping is disabled, the skipped flag is ignored and the notice always
                // opens.
                store.open(placement) { skipped ->
                    if (!isUseSkip || !skipped) {
                        if (isUseChromeTabs) {
                            // If the tab cannot open, the fallback builds the dialog from the host
                            // and page url it is given, with the same fragment tag as the direct
                            // path.
                            TabLauncher.open(activity, url, builder = builder,
                                    fallback = TabLauncher.Fallback { host, pageUrl ->
                                        val dialog = NoticeDialog.create(host, pageUrl, placement, isUseSkip)
                                        dialog?.show(host.fragmentManager, "eg.dialog.NOTICE")
                                    })
                        } else {
                            val dialog = NoticeDialog.create(activity, url, placement, isUseSkip)
                            dialog?.show(activity.fragmentManager, "eg.dialog.NOTICE")
                        }
                    }
                }
            }
        }.catchError { t ->
            Log.d(LogTags.TAG, "Could not open notice at $placement : $t")
        }
    }

    // One step of the startup flow; the action receives the step to run next.
    open class StartupStep(private val action: (StartupStep) -> Unit) {

        /**
         * The terminal step's action does nothing, so the chain ends quietly at any step whose
         * next was never set.
         */
        private object TerminalTask : StartupStep({})

        private var next: StartupStep = TerminalTask

        fun run() {
            // The action must call run on the step it receives to go on; a step that never calls
            // it stops the whole flow.
            action(next)
        }

        fun setNext(next: StartupStep) {
            this.next = next
        }

    }

    // Runs the configured startup steps (terms agreement, banners) one after another.
    fun openStartupFlow(activity: Activity): Task = Task { listener, _ ->
        checkStatus()

        val steps = config.beginSteps

        // Step names other than "banner" and "use_contract" become null and are dropped by
        // filterNotNull below.
        steps.map { step ->
            when (step) {
                "banner" -> StartupStep {
                    val slot = Banner.landingPhase
                    if (banners.hasUndisplayedBanners(slot)) {
                        BannerDialogFragment.create(slot).also { dialog ->
                            dialog?.setOnDismissCallback {
                                // Dismissing the banner dialog is what moves the flow to the next
                                // step.
                                it.run()
                            }
                            dialog?.show(activity.fragmentManager, BannerDialogFragment::class.java.name)
                        }
                    }
                    else it.run()
                }

                "use_contract" -> StartupStep {
                    // Once the terms are confirmed, the contract dialog is skipped.
                    if (config.isTermsConfirmed) it.run() else
                        ContractDialog.create(resources["approval"]["service"],
                                resources["approval"]["private"]).also { dialog ->

                            dialog.setOnAccept { it.run() }

                            dialog.setOnReject {
                                // Rejecting calls onCancel without running the next step, so later
                                // steps and onComplete never run.
                                listener.onCancel()
                            }

                            dialog.show(activity.fragmentManager, ContractDialog::class.java.name)
                        }
                }

                else -> null
            }}.apply {
                // The head only forwards, so the loop can link every real step the same way; with
                // steps ["use_contract","banner"] the chain is head, contract, banner, end.
                val head = StartupStep({ it.run() })

                val end = StartupStep({ listener.onComplete("Start Process Done") })

                        var r = head

                        filterNotNull().forEach {
                            r.setNext(it)
                            r = it
                        }

                        r.setNext(end)

                head.run()
            }
    }

    fun openWebPage(activity: Activity, url: String) : Task = Task(WebViewOpener(activity, url))

    private fun checkStatus() {
        // The core's current status goes to a StatusLogger, not to the caller's listener.
        dispatchStatus(core.status, StatusLogger())
    }

    fun setGameServer(gameServer: String) {
        config.setGameServer(gameServer)
    }

    fun openDashboard(activity: Activity): Task = Task { _, opt ->

        if (!authSession.isLoggedIn) {
            // This guard runs before the url is built, because the token is read with !! further
            // down.
            throw ErrorCode.TOKEN_EMPTY.toException("Need to open session..")
        }

        val useCT = opt["use-chrome-tabs"] as Boolean? ?: true
        val character = (opt["character"] as CharacterData?)

        // The character's fields are passed to the dashboard as base64-encoded JSON.
        val fields = (character?.asMap() ?: emptyMap()).entries.map {
            "\"${it.key}\":" + JSONObject.quote("${it.value}")
        }
        // Every value is turned into a string before quoting, so {level=3} gives {"level":"3"};
        // with no character the json is "{}".
        val json = "{" + fields.joinToString(",") + "}"

        // NO_WRAP keeps the base64 on one line, and URL encoding escapes its "+", "/" and "=" so
        // they survive as a query value.
        val encodedData = URLEncoder.encode(
                Base64.encodeToString(json.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), "UTF-8")

        val url = "${resources["cs"]["dashboard"]}" +

                "?eg_token=${authSession.token!!.value}" +
                "&lang=${config.locale.language}" +
                "&_c=$encodedData"

        if(useCT) {
            TabLauncher.open(activity, url)
        } else {
            WebViewActivity.open(activity, url)
        }

    }

    companion object Factory {
        private val instanceHolder = InstanceHolder()

        @JvmStatic
        fun getInstance(context: Context): SdkFacade {
            // The lambda builds a facade over a core made from the given context, and the holder's
            // result is cast back to SdkFacade.
            return instanceHolder.getOrCreate {
                SdkFacade(FrameworkApi.factory.create(context))
            } as SdkFacade
        }

        /**
         * create is only another name for getInstance.
         */
        @JvmStatic
        fun create(context: Context): SdkFacade = getInstance(context)
    }
}
