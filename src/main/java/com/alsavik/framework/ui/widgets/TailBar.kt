/*
 * Inflates a layout with a check box and a button into this ConstraintLayout and offers their
 * texts, the button's visibility and both listeners as its own properties and methods. The
 * constructor inflates first and then reads the XML attributes, so the lazy child lookups run only
 * after the children exist. Attribute values go through the same setters that callers use later.
 */
package com.alsavik.framework.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.constraintlayout.widget.ConstraintLayout
import app.deferred.DrawableIds
import app.deferred.LayoutIds
import app.deferred.StyleableAttrs
import app.deferred.ViewIds

/**
 * Bar with a check box and an optional button.
 */
class TailBar : ConstraintLayout {

    /**
     * This is lazy because the child exists only after inflation, and an earlier lookup would
     * return null and fail on first use.
     */
    private val checkBox: CheckBox by lazy {
        findViewById(ViewIds.CHECK_BOX)
    }

    private val button: Button by lazy {
        findViewById(ViewIds.BUTTON)
    }

    /**
     * This is the two-argument form used when inflating from XML, and it passes zero for both
     * default style values.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(LayoutIds.TAIL_BAR, this, true)

        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        // A background given in XML wins, and when none is given the fallback drawable is used.
        val bgArray = context.theme.obtainStyledAttributes(
            attrs, intArrayOf(android.R.attr.background), 0, 0
        )
        val styledArray = context.theme.obtainStyledAttributes(
            attrs, StyleableAttrs.TAILBAR_ATTRS, 0, 0
        )
        background = bgArray.getDrawable(0)
            ?: context.resources.getDrawable(DrawableIds.DEFAULT_BACKGROUND, null)
        checkText = styledArray.getString(StyleableAttrs.CHECK_TEXT)
        buttonText = styledArray.getString(StyleableAttrs.BUTTON_TEXT)
        // The button stays shown unless the attribute is false.
        buttonVisible = styledArray.getBoolean(StyleableAttrs.BUTTON_VISIBLE, true)

        // Both arrays are recycled only after every value has been read.
        bgArray.recycle()
        styledArray.recycle()
    }

    /**
     * The getter returns an empty string, not null, when the text is empty or was set to null.
     */
    var buttonText: String?
        get() = button.text.toString()
        set(value) {
            button.text = value
        }

    var buttonVisible: Boolean
        get() = button.visibility == VISIBLE
        set(value) {
            // GONE removes the button from layout, and the getter treats any state other than
            // VISIBLE as false.
            if (value) {
                button.visibility = VISIBLE
            } else {
                button.visibility = GONE
            }
        }

    var checkText: String?
        get() = checkBox.text.toString()
        set(value) {
            checkBox.text = value
        }

    /**
     * This replaces any earlier listener, because the check box holds only one.
     */
    fun setOnCheckedChangeListener(l: CompoundButton.OnCheckedChangeListener) {
        checkBox.setOnCheckedChangeListener(l)
    }

    fun setOnClickButtonListener(l: OnClickListener) {
        button.setOnClickListener(l)
    }
}
