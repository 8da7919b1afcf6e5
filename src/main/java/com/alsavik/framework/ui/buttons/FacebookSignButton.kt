/*
 * A sign-in button fixed to the Facebook provider, which gives SignButton its provider, its
 * default style and a provider control built only when first needed.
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
class FacebookSignButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = DefaultStyles.FACEBOOK
) : SignButton(context, attrs, defStyleAttr, defStyleRes) {

    override val provider = Provider.FACEBOOK

    override val properties = Properties(styleResourceId = DefaultStyles.FACEBOOK)

    /**
     * The control is built from the constructor's context on first access, not during
     * construction.
     */
    override val providerControl: ProviderControl by lazy {
        ProviderControl.createControl(context, Provider.FACEBOOK)
    }

    /**
     * This runs after the property initializers above it, so updateEnabled sees provider and
     * properties already assigned rather than the unset values they hold while the SignButton
     * constructor runs.
     */
    init {
        updateEnabled()
    }
}
