package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import app.deferred.LayoutIds
import app.deferred.SdkFacade
import app.deferred.ViewIds
import com.alsavik.framework.ui.activities.WebViewActivity
import com.dorvira.cabal.androidtv.R
import localization.localizedString

/**
 * Terms dialog of the start-up flow: the terms of service and privacy policy pages, agree or decline.
 * Agreeing is remembered (AppPreferences.isTermsConfirmed).
 */
class ContractDialog : DialogFragment() {

    private var onAccept: () -> Unit = {}
    private var onReject: () -> Unit = {}

    fun setOnAccept(callback: () -> Unit) {
        onAccept = callback
    }

    fun setOnReject(callback: () -> Unit) {
        onReject = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        val serviceUrl = arguments.getString(ARG_SERVICE_URL) ?: ""
        val privateUrl = arguments.getString(ARG_PRIVATE_URL) ?: ""
        val content = LayoutInflater.from(activity).inflate(LayoutIds.contractDialog, null)
        val locale = SdkFacade.getInstance(activity).locale

        content.findViewById<TextView>(ViewIds.contractMessage).setTextRes(R.string.eg_contract_message)
        content.findViewById<Button>(ViewIds.contractService).apply {
            setTextRes(R.string.eg_contract_service)
            setOnClickListener { WebViewActivity.start(activity, serviceUrl, text.toString(), null) }
        }
        content.findViewById<Button>(ViewIds.contractPrivate).apply {
            setTextRes(R.string.eg_contract_private)
            setOnClickListener { WebViewActivity.start(activity, privateUrl, text.toString(), null) }
        }

        return AlertDialog.Builder(activity)
                .setTitle(localizedString(R.string.eg_contract_title, locale, activity))
                .setView(content)
                .setPositiveButton(localizedString(R.string.eg_contract_agree, locale, activity)) { _, _ ->
                    SdkFacade.getInstance(activity).config.isTermsConfirmed = true
                    onAccept()
                }
                .setNegativeButton(localizedString(R.string.eg_contract_reject, locale, activity)) { _, _ ->
                    onReject()
                }
                .create()
    }

    companion object {
        private const val ARG_SERVICE_URL = "com.alsavik.framework.contract.service"
        private const val ARG_PRIVATE_URL = "com.alsavik.framework.contract.private"

        @JvmStatic
        fun create(serviceUrl: String, privateUrl: String) = ContractDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_SERVICE_URL, serviceUrl)
                putString(ARG_PRIVATE_URL, privateUrl)
            }
        }
    }
}
