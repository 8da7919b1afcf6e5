package localization

import android.content.Context
import app.customtabs.DeviceIdProvider
import java.util.Locale

/** The string [resId] in [locale]. */
fun localizedString(resId: Int, locale: Locale, context: Context): CharSequence =
        DeviceIdProvider.localizedText(resId, locale, context)
