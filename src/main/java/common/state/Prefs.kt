package common.state

import app.ui.AccountSyncDialog

/** Steps of the account-sync dialog as the menu names them. */
object Prefs {
    @JvmField val CANCEL = AccountSyncDialog.Step.CANCEL
}
