/*
 * A sign-in button fixed to the Google provider, which gives SignButton its provider, its default
 * style and a provider control built only when first needed.
 */
package com.alsavik.framework.ui.buttons

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StyleRes
import app.deferred.DefaultStyles
import app.purchase.model.Provider
import R.ProviderControl

@SuppressLint("AppCompatCustomView")
class GoogleSignButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = DefaultStyles.GOOGLE
) : SignButton(context, attrs, defStyleAttr, defStyleRes) {

    override val provider = Provider.GOOGLE

    override val properties = Properties(styleResourceId = DefaultStyles.GOOGLE)

    /**
     * The control is built from the constructor's context the first time it is read, not while the
     * view is being constructed.
     */
    override val providerControl: ProviderControl by lazy {
        ProviderControl.createControl(context, Provider.GOOGLE)
    }

    /**
     * Placed after the overridden properties so updateEnabled runs with them assigned, not with
     * the unset values they hold during SignButton's constructor.
     */
    init {
        updateEnabled()
    }
}
