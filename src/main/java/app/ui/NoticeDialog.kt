package app.ui

import android.app.Activity
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import app.deferred.LayoutIds
import app.deferred.ViewIds
import app.web.NoticeStore
import com.dorvira.cabal.androidtv.R

/**
 * Notice page in a dialog, where no browser serves Custom Tabs; with "use-skip" the user may
 * choose not to see this placement's notice again.
 */
class NoticeDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val url = arguments.getString(ARG_URL) ?: ""
        val placement = arguments.getString(ARG_PLACEMENT) ?: ""
        val useSkip = arguments.getBoolean(ARG_USE_SKIP)
        val content = inflater.inflate(LayoutIds.noticeDialog, container, false)

        content.findViewById<WebView>(ViewIds.noticeWebView).apply {
            setupWebView { }
            loadUrl(url)
        }
        val skip = content.findViewById<CheckBox>(ViewIds.noticeSkip)
        skip.setTextRes(R.string.eg_notice_skip)
        skip.visibility = if (useSkip) View.VISIBLE else View.GONE
        content.findViewById<Button>(ViewIds.noticeClose).apply {
            setTextRes(R.string.eg_notice_close)
            setOnClickListener {
                if (useSkip && skip.isChecked) NoticeStore(activity).add(placement)
                dismiss()
            }
        }
        return content
    }

    companion object {
        private const val ARG_URL = "com.alsavik.framework.notice.url"
        private const val ARG_PLACEMENT = "com.alsavik.framework.notice.PLACEMENT"
        private const val ARG_USE_SKIP = "com.alsavik.framework.notice.use-skip"

        /** The dialog for the notice page, or null if the activity is going away. */
        @JvmStatic
        fun create(activity: Activity, url: String, placement: String, useSkip: Boolean): DialogFragment? {
            if (activity.isFinishing) return null
            return NoticeDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_PLACEMENT, placement)
                    putBoolean(ARG_USE_SKIP, useSkip)
                }
            }
        }
    }
}
