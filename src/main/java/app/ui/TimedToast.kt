/*
 * Shows a custom long toast with a clickable message and keeps it on screen for four seconds by
 * re-showing it on each timer tick. A click cancels the toast, and the timer then sees the view is
 * no longer shown, stops and runs the dismiss callback, which also runs when the timer finishes.
 */
package app.ui

import app.deferred.LayoutIds
import app.deferred.ViewIds
import android.content.Context
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

internal class TimedToast(context: Context) : Toast(context) {

    companion object {
        private const val displayDuration = 4000L
        private const val tickInterval = 500L
    }

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var onDismiss: (() -> Unit)? = null

    /**
     * Returns this so it can be chained before showMessage.
     */
    fun setOnDismiss(block: () -> Unit): TimedToast {
        onDismiss = block
        return this
    }

    private fun TimedToast.dismissOnClick(view: View?) {
        cancel()
    }

    fun showMessage(text: CharSequence) {
        // The message view is detached from this inflated layout so it can serve as the toast's
        // own view.
        val toastLayout = inflater.inflate(LayoutIds.toast_timed, null)
        val toastMessageTextView =
            toastLayout.findViewById<TextView>(ViewIds.toast_message)

        (toastLayout as ViewGroup).removeView(toastMessageTextView)
        toastMessageTextView.text = text

        toastMessageTextView.setOnClickListener { dismissOnClick(it) }
        view = toastMessageTextView

        duration = LENGTH_LONG
        setGravity(
            Gravity.FILL_HORIZONTAL or Gravity.CENTER_VERTICAL,
            0,
            0
        )

        show()

        // Set the countdown to display the toast on specific intervals
        // to make sure the toast doesn't disappear too early.
        object : CountDownTimer(displayDuration, tickInterval) {
            private val toast = this@TimedToast
            // With 4000 and 500 this is 3500 ms, so the first tick, at about 4000 ms left, always
            // re-shows the toast before visibility is checked.
            private val threshold = displayDuration - tickInterval

            override fun onTick(millisUntilFinished: Long) {
                // Show the toast or make it hide earlier than required
                if (millisUntilFinished < threshold && toast.getView()?.isShown != true) {

                    // Insure its hidden
                    cancel()
                    // Here cancel() stops the timer itself rather than the toast, so dismiss and
                    // onDismiss run once.
                    dismiss()
                } else {
                    // Show the toast
                    toast.show()
                }
            }

            override fun onFinish() {
                dismiss()
            }

            private fun dismiss() {
                toast.cancel()
                onDismiss?.invoke()
            }

        }.start()
    }
}
