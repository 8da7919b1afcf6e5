package app.deferred

import com.dorvira.cabal.androidtv.R

// Resource ids of the SDK screens (res/layout/eg_*.xml, res/values/*_ui.xml).

object LayoutIds {
    @JvmField val bannerDialog = R.layout.eg_dialog_banner
    @JvmField val fragment_menu = R.layout.eg_fragment_menu
    @JvmField val dialog_progress = R.layout.eg_dialog_progress
    @JvmField val toast_timed = R.layout.eg_toast_timed
    @JvmField val signInActivity = R.layout.eg_activity_sign_in
    @JvmField val TAIL_BAR = R.layout.eg_tail_bar
    @JvmField val noticeToolbar = R.layout.eg_notice_toolbar
    @JvmField val noticeDialog = R.layout.eg_dialog_notice
    @JvmField val contractDialog = R.layout.eg_dialog_contract
    @JvmField val webViewActivity = R.layout.eg_activity_web_view
    @JvmField val accountSyncDialog = R.layout.eg_dialog_account_sync
}

object ViewIds {
    @JvmField val titleText = R.id.eg_banner_title
    @JvmField val headerContainer = R.id.eg_banner_header
    @JvmField val bannerContainer = R.id.eg_banner_web
    @JvmField val navContainer = R.id.eg_banner_nav
    @JvmField val contentContainer = R.id.eg_banner_content
    @JvmField val closeButton = R.id.eg_banner_close
    @JvmField val actionButton = R.id.eg_banner_action
    @JvmField val hideTodayCheckBox = R.id.eg_banner_hide_today
    @JvmField val menu_title = R.id.eg_menu_title
    @JvmField val menu_message = R.id.eg_menu_message
    @JvmField val menu_detail = R.id.eg_menu_detail
    @JvmField val cancel_button = R.id.eg_menu_cancel
    @JvmField val close_button = R.id.eg_menu_close
    @JvmField val progress_title = R.id.eg_progress_title
    @JvmField val toast_message = R.id.eg_toast_message
    @JvmField val noticeToggle = R.id.eg_notice_toggle
    @JvmField val noticeWebView = R.id.eg_notice_web
    @JvmField val noticeSkip = R.id.eg_notice_skip
    @JvmField val noticeClose = R.id.eg_notice_close
    @JvmField val contractMessage = R.id.eg_contract_message
    @JvmField val contractService = R.id.eg_contract_service
    @JvmField val contractPrivate = R.id.eg_contract_private
    @JvmField val webViewTitle = R.id.eg_web_title
    @JvmField val webViewClose = R.id.eg_web_close
    @JvmField val webView = R.id.eg_web_view
    @JvmField val accountSyncContainer = R.id.eg_account_sync_container
    @JvmField val syncAccount = R.id.eg_sync_account
    @JvmField val syncConfirm = R.id.eg_sync_confirm
    @JvmField val googleButton = R.id.eg_google_button
    @JvmField val facebookButton = R.id.eg_facebook_button
    @JvmField val CHECK_BOX = R.id.eg_tail_check
    @JvmField val BUTTON = R.id.eg_tail_button
}

object StringIds {
    @JvmField val bannerTitle = R.string.eg_banner_title
    @JvmField val menu_title = R.string.eg_menu_title
    @JvmField val menu_message = R.string.eg_menu_message
    @JvmField val menu_detail = R.string.eg_menu_detail
    @JvmField val cancel = R.string.eg_cancel
    @JvmField val syncAccount = R.string.eg_sync_account
    @JvmField val syncConfirm = R.string.eg_sync_confirm
    @JvmField val progressMessage = R.string.eg_progress_message
    @JvmField val facebookEmailNotFound = R.string.eg_facebook_email_not_found
    @JvmField val serverClientId = R.string.server_client_id
    @JvmField val playServicesRequired = R.string.eg_play_services_required
}

object DrawableIds {
    @JvmField val DEFAULT_BACKGROUND = R.drawable.eg_tail_bar_background
}

object DefaultStyles {
    @JvmField val GOOGLE = R.style.EgSignButton_Google
    @JvmField val FACEBOOK = R.style.EgSignButton_Facebook
}

object StyleableAttrs {
    @JvmField val TAILBAR_ATTRS: IntArray = R.styleable.EgTailBar
    @JvmField val CHECK_TEXT = R.styleable.EgTailBar_eg_checkText
    @JvmField val BUTTON_TEXT = R.styleable.EgTailBar_eg_buttonText
    @JvmField val BUTTON_VISIBLE = R.styleable.EgTailBar_eg_buttonVisible
}

object DefaultValues {
    @JvmField val DEFAULT_NOTIFICATION_ICON = R.drawable.eg_notification_icon
}
