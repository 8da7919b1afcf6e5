/*
 * Bundles a sign-in's completion, error and cancel callbacks with its sync mode, private sign
 * buttons and optional SyncHandler.
 */
package app.purchase.model

import app.session.AuthResult
import com.alsavik.framework.ui.buttons.SignButton

class LoginOptions(
    val onComplete: (AuthResult.Data) -> Unit,
    val onError: (Throwable) -> Unit,
    val onCancel: () -> Unit,
    val mode: LoginManager.SyncMode,
    private val signButtons: Set<SignButton>,
    val listener: SyncHandler?
)
