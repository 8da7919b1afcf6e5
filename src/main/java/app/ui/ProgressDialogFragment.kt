/*
 * Shows a non-cancelable, title-less progress dialog whose text comes from its arguments: a title
 * string if present, otherwise a localized string resource, otherwise a fixed fallback. The
 * companion stores only the resource id, and onCreateView reads the arguments back when the view
 * is inflated.
 */
package app.ui

import app.deferred.LayoutIds
import app.deferred.SdkFacade
import app.deferred.ViewIds
import localization.localizedString
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

class ProgressDialogFragment : DialogFragment() {

    companion object {
        /**
         * Keeps the id in the arguments bundle so it survives fragment recreation.
         */
        fun newInstance(res: Int): ProgressDialogFragment {
            val frag = ProgressDialogFragment()
            val args = Bundle()
            args.putInt("com.alsavik.framework.progress.res_id", res)
            frag.arguments = args

            return frag
        }

        /**
         * Same as newInstance, exposed as a static method for Java callers.
         */
        @JvmStatic
        fun formatProgress(res: Int): ProgressDialogFragment = newInstance(res)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val title = arguments?.getString("com.alsavik.framework.progress.title")
        // Null only when there is no arguments bundle, so the "Loading..." fallback applies only
        // in that case.
        val res = arguments?.getInt("com.alsavik.framework.progress.res_id")
        val contentView = inflater.inflate(LayoutIds.dialog_progress, container, false)

        (contentView.findViewById(ViewIds.progress_title) as TextView).text =
            title ?: res?.localizedText(activity) ?: "Loading..."

        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        isCancelable = false

        return contentView
    }

    private fun Int.localizedText(context: Context): String {
        val locale = SdkFacade.Factory.create(context).locale

        return localizedString(this, locale, context).toString()
    }
}
