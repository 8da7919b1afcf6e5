package app.ui

import android.app.DialogFragment
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.async.BackgroundExecutor
import app.deferred.LayoutIds
import app.deferred.StringIds
import app.deferred.ViewIds
import app.log.LogTags

/**
 * Account-sync dialog: [MenuFragment] with the account found and a confirm button.
 * CONFIRM runs [SyncArgs.onConfirm] off the main thread, then [SyncArgs.onComplete] on it;
 * CANCEL (or a failed confirm) closes the dialog through [SyncArgs.onCancel].
 */
class AccountSyncDialog : DialogFragment() {

    enum class Step {
        MENU, CONFIRM, CANCEL
    }

    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    private val syncArgs: SyncArgs?
        get() = arguments?.getSerializable(ARG_SYNC_ARGS) as SyncArgs?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        isCancelable = false
        val content = inflater.inflate(LayoutIds.accountSyncDialog, container, false)
        syncArgs?.let { args ->
            content.findViewById<TextView>(ViewIds.syncAccount).setFormattedTextRes(StringIds.syncAccount, args.provider, args.user)
        }
        content.findViewById<Button>(ViewIds.syncConfirm).apply {
            setTextRes(StringIds.syncConfirm)
            setOnClickListener { runStep(Step.CONFIRM) }
        }
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().add(ViewIds.accountSyncContainer, MenuFragment()).commit()
        }
        return content
    }

    fun runStep(step: Step) {
        val args = syncArgs
        when (step) {
            Step.MENU -> childFragmentManager.beginTransaction()
                    .replace(ViewIds.accountSyncContainer, MenuFragment()).commit()
            Step.CONFIRM -> {
                if (running || args == null) return
                running = true
                BackgroundExecutor().execute {
                    try {
                        args.onConfirm()
                        handler.post {
                            dismissAllowingStateLoss()
                            args.onComplete()
                        }
                    } catch (e: Exception) {
                        Log.w(LogTags.TAG, "Account sync failed : ${e.message}", e)
                        handler.post {
                            dismissAllowingStateLoss()
                            args.onCancel()
                        }
                    }
                }
            }
            Step.CANCEL -> {
                if (running) return
                dismiss()
                args?.onCancel?.invoke()
            }
        }
    }

    companion object {
        const val ARG_SYNC_ARGS = "com.alsavik.framework.sync.args"

        @JvmStatic
        fun create(args: SyncArgs) = UiUtils.withSerializable(AccountSyncDialog(), ARG_SYNC_ARGS, args) as AccountSyncDialog
    }
}

private fun TextView.setFormattedTextRes(res: Int, vararg values: String) = UiUtils.setFormattedTextRes(this, res, *values)
