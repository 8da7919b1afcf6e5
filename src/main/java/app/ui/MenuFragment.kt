package app.ui

import common.state.Prefs
import app.deferred.LayoutIds
import app.deferred.StringIds
import app.deferred.ViewIds
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

class MenuFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val contentView = inflater.inflate(LayoutIds.fragment_menu, container, false)
        (contentView.findViewById(ViewIds.menu_title) as TextView).setTextRes(StringIds.menu_title)
        (contentView.findViewById(ViewIds.menu_message) as TextView).setTextRes(StringIds.menu_message)
        (contentView.findViewById(ViewIds.menu_detail) as TextView).setTextRes(StringIds.menu_detail)

        val cancelButton = contentView.findViewById(ViewIds.cancel_button) as Button
        cancelButton.setTextRes(StringIds.cancel)
        cancelButton.setOnClickListener {
            runStep(Prefs.CANCEL)
        }

        // The close icon runs the same cancel step as the cancel button, so both ways out of the
        // menu behave alike.
        val closeButton = contentView.findViewById(ViewIds.close_button) as ImageButton
        closeButton.setOnClickListener {
            runStep(Prefs.CANCEL)
        }

        return contentView
    }
}
