/*
 * Static helpers, callable from Java, that forward an AccountSyncDialog step, attach a one-entry
 * argument bundle to a fragment, and set localized text or hints on TextViews using the SDK's
 * current locale.
 */
package app.ui

import android.app.Fragment
import android.os.Bundle
import android.widget.TextView
import app.deferred.SdkFacade
import app.device.DeviceIdProvider
import java.io.Serializable

object UiUtils {
    
    @JvmStatic
    fun runStep(fragment: Fragment, step: AccountSyncDialog.Step){
        // A child fragment must sit inside an AccountSyncDialog; otherwise the cast of its parent
        // throws.
        if(fragment is AccountSyncDialog){
            fragment.runStep(step)
        } else {
            (fragment.parentFragment as AccountSyncDialog).runStep(step)
        }
    }
    
    @JvmStatic
    fun withSerializable(fragment: Fragment, key: String, value: Serializable): Fragment {
      return fragment.apply {
          // Replaces any existing arguments with a bundle that holds only this entry.
          arguments = Bundle().apply {
              putSerializable(key, value)
          }
      }
    }
    
    @JvmStatic
    fun setHintRes(view: TextView, hint : Int) {
        view.apply {
            this.hint = DeviceIdProvider.getLocalizedString(hint, SdkFacade.create(context).locale, context)
        }
    }
    
    @JvmStatic
    fun setTextRes(view: TextView, res: Int){
        view.apply {
            text = DeviceIdProvider.getLocalizedString(res, SdkFacade.create(context).locale, context)
        }
    }
    
    @JvmStatic
    fun setFormattedTextRes(view: TextView, res: Int, vararg value: String){
        view.apply {
            // The localized string serves as a format pattern, so its placeholders take the given
            // values in order.
            text = DeviceIdProvider.getLocalizedString(res, SdkFacade.create(context).locale, context)
                .toString().format(*value)
        }
    }
    
    
    
}

// The same helpers as extensions, for Kotlin callers.
fun TextView.setTextRes(res: Int) = UiUtils.setTextRes(this, res)

fun Fragment.runStep(step: AccountSyncDialog.Step) = UiUtils.runStep(this, step)
