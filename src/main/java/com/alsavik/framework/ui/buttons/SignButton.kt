/*
 * Android button that styles itself from theme attributes and turns itself on only while the
 * session has no token. The constructor applies text colour, background, gravity, padding and
 * compound drawables, and then makes the view clickable. While attached to a window it is a
 * listener of the session manager, and each update re-checks the enabled state. All click
 * listeners are gathered into one group, so several can coexist.
 */
package com.alsavik.framework.ui.buttons

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import androidx.annotation.StyleRes
import app.async.Monitorable
import app.deferred.SdkFacade
import app.purchase.model.Provider
import R.ProviderControl
import app.session.Session
import app.session.SessionManager

abstract class SignButton : Button, Monitorable {

    data class Properties(@StyleRes val styleResourceId: Int)

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, @StyleRes defStyleRes: Int
    ) : super(context, attrs, defStyleAttr) {
        /**
         * A zero defStyleRes means none was supplied, so the subclass's own style resource becomes
         * the fallback.
         */
        val styleId = if (defStyleRes != 0) defStyleRes else properties.styleResourceId
        applyAttributes(context, attrs, defStyleAttr, styleId)
    }

    abstract val provider: Provider

    internal abstract val providerControl: ProviderControl

    internal abstract val properties: Properties

    private fun applyAttributes(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, @StyleRes defStyleRes: Int
    ) {
        applyTextStyle(context, attrs, defStyleAttr, defStyleRes)
        applyPadding(context, attrs, defStyleAttr, defStyleRes)
        applyDrawables(context, attrs, defStyleAttr, defStyleRes)

        isClickable = true
    }

    private fun applyTextStyle(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, @StyleRes defStyleRes: Int
    ) {
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textColor),
                defStyleAttr, defStyleRes).apply {
            // Index 0 is the only requested attribute, textColor.
            setTextColor(getColorStateList(0))
            recycle()
        }

        context.obtainStyledAttributes(
            attrs,
            intArrayOf(android.R.attr.background, android.R.attr.gravity, android.R.attr.textAlignment),
            defStyleAttr, defStyleRes
        ).apply {
            background = getDrawable(0)
            // The second arguments are the defaults used when gravity or textAlignment is not set
            // anywhere.
            gravity = getInt(1, 0x70)
            textAlignment = getInt(2, 4)
            recycle()
        }
    }

    private fun applyDrawables(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, @StyleRes defStyleRes: Int
    ) {
        context.obtainStyledAttributes(
            attrs,
            intArrayOf(android.R.attr.drawableLeft, android.R.attr.drawableTop,
                android.R.attr.drawableRight, android.R.attr.drawableBottom),
            defStyleAttr, defStyleRes
        ).apply {
            // Each entry is a resource id in left, top, right, bottom order, and 0 means that side
            // gets no drawable.
            val (left, top, right, bottom) = Array(4) { position ->
                getResourceId(position, 0)
            }

            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)

            recycle()
        }
    }

    private fun applyPadding(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, @StyleRes defStyleRes: Int
    ) {
        context.obtainStyledAttributes(
            attrs,
            intArrayOf(android.R.attr.padding, android.R.attr.paddingLeft,
                android.R.attr.paddingTop, android.R.attr.paddingRight,
                android.R.attr.paddingBottom),
            defStyleAttr, defStyleRes
        ).apply {
            val padding = getDimensionPixelSize(0, 0)

            // The general padding is the fallback for each side, so padding=8px with
            // paddingTop=4px gives (8, 4, 8, 8).
            val (left, top, right, bottom) = Array(4) { position ->
                getDimensionPixelSize(position + 1, padding)
            }

            setPadding(left, top, right, bottom)
            recycle()
        }
    }

    /**
     * Resolved on first access, which edit mode never reaches because every caller returns early
     * there.
     */
    internal val sessionManager: SessionManager by lazy {
        SdkFacade.getInstance(context).authSession
    }

    override fun <T : Any?> onUpdate(properties: T?) {
        // Updates are expected to carry a Session or null, and both lead to the same enabled-state
        // refresh.
        handleSession(properties as Session?)
    }

    open fun handleSession(target: Session?) {
        updateEnabled()
    }

    internal fun updateEnabled() {
        if (isInEditMode) return
        val profile = sessionManager.profile
        // With no profile, or a profile whose token is null, the button is enabled, and it is
        // disabled once a token exists.
        isEnabled = profile?.token == null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isInEditMode) return
        // Registration here is paired with removal on detach, so updates only arrive while the
        // view is attached.
        sessionManager.addListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isInEditMode) return
        sessionManager.removeListener(this)
    }

    private var clickListener: ClickListenerGroup? = null

    override fun setOnClickListener(listener: OnClickListener?) {
        // The group is installed as the real click listener only once, and every later call just
        // adds another member.
        if (clickListener == null) {
            clickListener = ClickListenerGroup()
            super.setOnClickListener(clickListener)
        }
        clickListener!!.addListener(listener)
    }
}
