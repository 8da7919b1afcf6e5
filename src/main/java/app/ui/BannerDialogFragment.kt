/*
 * Shows a full-screen dialog that steps through the banners stored for one placement, one at a
 * time, and records which ones the user asked to hide. onCreateView builds a ViewHolder over the
 * inflated layout and fills its MultiBannerController with one HtmlBannerStep or ImageBannerStep
 * per banner. It then binds the banner at the current index. The close button advances to the next
 * banner, and the action button runs the current step's action. The current index and the hidden
 * set live on the retained fragment, so they outlast views rebuilt after a configuration change.
 * On dismissal the hidden set is saved and the callback fires once.
 */
package app.ui

import android.app.DialogFragment
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import app.async.AppPreferences
import app.async.BannerManager
import app.deferred.Banner
import app.deferred.Action.NoAction
import app.deferred.Action.WebBrowser as WebBrowserAction
import app.deferred.Action.WebView as WebViewAction
import app.deferred.LayoutIds
import app.deferred.SdkFacade
import app.deferred.StringIds
import app.deferred.ViewIds
import app.device.DeviceIdProvider
import com.alsavik.framework.ui.activities.WebViewActivity

class BannerDialogFragment : DialogFragment() {

  /**
   * Position in the controller's steps. ViewHolder reads and writes it here, so it survives the
   * views being recreated.
   */
  private var bannerIndex = 0
  /**
   * Banners whose hide checkbox is ticked, saved as disabled in onDismiss. A banner is added while
   * its box is checked and removed when the box is unchecked.
   */
  private val dismissed = HashSet<Banner>()
  private var dismissListener: () -> Unit = DefaultDismissCallback
  /**
   * Set by the first onDismiss so the save and the callback run once. onResume also reads it, to
   * dismiss a dialog that is still present after that.
   */
  private var didInvokeListener = false
  private val preferences: app.async.AppPreferences by lazy {
    SdkFacade.create(activity).config
  }
  private val bannerRepository: app.async.BannerManager by lazy {
    SdkFacade.create(activity).banners
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    
    // Uses no frame and a fullscreen no-title theme. Retaining the instance keeps bannerIndex and
    // dismissed across configuration changes.
    setStyle(STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen)
    retainInstance = true
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Requires the arguments set by create(); a fragment built any other way fails here on the !!.
    val placement = arguments!!.getSerializable(ARG_BANNER_PLACEMENT) as Banner.BannerPhase
    val rootLayout = inflater.inflate(LayoutIds.bannerDialog, container, false)
    val holder = ViewHolder(this, rootLayout)
    holder.closeButton.setOnClickListener {
      holder.controller.next()
    }
    holder.actionButton.setOnClickListener {
      holder.controller.runAction()
    }
    // The listener reads controller.banner at the moment of the change, so it acts on whichever
    // banner the index points to then.
    holder.hideTodayCheckBox.setOnCheckedChangeListener { _, isChecked ->
      if (isChecked) {
        dismissed.add(holder.controller.banner)
      } else {
        dismissed.remove(holder.controller.banner)
      }
    }
    rootLayout.findViewById<TextView>(ViewIds.titleText).text =
      DeviceIdProvider.getLocalizedString(StringIds.bannerTitle, preferences.locale, activity)
    for (banner in bannerRepository.getBanners(placement)) {
      // Case-insensitive substring match, so a type such as "TEXT/HTML; charset=utf-8" still gets
      // the HTML step. Every other type is treated as an image.
      if (banner.contentType.lowercase().contains("text/html")) {
        holder.controller.addStep(HtmlBannerStep(holder, banner))
      } else {
        holder.controller.addStep(ImageBannerStep(holder, banner))
      }
    }
    // Binds the step at the retained index, which is 0 the first time the dialog is shown.
    holder.controller.bind()
    return rootLayout
  }

  override fun onDestroyView() {
    // With a retained fragment, the dialog is torn down together with the view on a configuration
    // change. Clearing its dismiss message keeps that teardown from reaching onDismiss, which
    // would otherwise save the set and fire the callback early.
    if (dialog != null && retainInstance) {
      dialog!!.setDismissMessage(null)
    }
    super.onDestroyView()
  }

  override fun onDismiss(dialogInterface: DialogInterface) {
    super.onDismiss(dialogInterface)
    if (!didInvokeListener) {
      bannerRepository.saveDisabled(dismissed.toTypedArray())
      dismissListener()
    }
    didInvokeListener = true
  }

  override fun onResume() {
    super.onResume()
    if (didInvokeListener && dialog != null) {
      dialog!!.dismiss()
    }
  }

  fun setOnDismissCallback(callback: () -> Unit) {
    dismissListener = callback
  }

  /**
   * Gives the steps access to the layout's containers and buttons, and to the fragment's index,
   * image loading and activity launching.
   */
  private class ViewHolder(
    val dialog: BannerDialogFragment,
    rootlayout: View
  ) {

    val headerContainer = rootlayout.findViewById<ViewGroup>(ViewIds.headerContainer)
    val bannerContainer = rootlayout.findViewById<ViewGroup>(ViewIds.bannerContainer)
    val navContainer = rootlayout.findViewById<ViewGroup>(ViewIds.navContainer)
    val contentContainer = rootlayout.findViewById<ViewGroup>(ViewIds.contentContainer)
    val closeButton = rootlayout.findViewById<Button>(ViewIds.closeButton)
    val actionButton = rootlayout.findViewById<Button>(ViewIds.actionButton)
    val hideTodayCheckBox = rootlayout.findViewById<CheckBox>(ViewIds.hideTodayCheckBox)
    val controller = MultiBannerController(this)

    init {
      show(navContainer)
      hide(navContainer)
      show(contentContainer)
      hide(contentContainer)
      show(headerContainer)
      hide(headerContainer)
      show(bannerContainer)
      hide(bannerContainer)
      // The first child of bannerContainer must be a WebView, or this cast throws. The callback
      // hides the web view it receives and makes contentContainer visible.
      setupWebView(bannerContainer.getChildAt(0) as WebView) {
        it.visibility = View.GONE
        contentContainer.visibility = View.VISIBLE
      }
    }

    var bannerIndex: Int
      get() = dialog.bannerIndex
      set(value) {
        dialog.bannerIndex = value
      }

    fun dismissDialog() = dialog.dismiss()

    fun loadImage(banner: Banner) = dialog.bannerRepository.loadBitmap(banner)

    fun startIntent(intent: Intent) = dialog.startActivity(intent)

    fun webViewIntent(url: String) = WebViewActivity.intent(dialog.activity, url)
  }

  /**
   * MultiBannerController passes the default banner, which has null and empty fields and NoAction.
   * It overrides banner to return the current step's banner instead.
   */
  private abstract class BannerStep(
    protected val holder: ViewHolder,
    open val banner: Banner = Banner(
      null,
      null,
      "",
      "",
      "",
      NoAction
    )
  ) {
    abstract fun next()
    abstract fun runAction()
    abstract fun bind()
  }

  private class MultiBannerController(
    holder: ViewHolder
  ) : BannerStep(holder) {

    val steps = ArrayList<BannerStep>()

    override val banner get() = steps[holder.bannerIndex].banner

    /**
     * Lets the current step hide its container, then advances the index. For example, with 2 steps
     * at index 1 the index becomes 2, which is past the end, so the dialog is dismissed instead of
     * bound.
     */
    override fun next() {
      steps[holder.bannerIndex].next()
      ++holder.bannerIndex
      if (holder.bannerIndex >= steps.size) {
        holder.dismissDialog()
      } else {
        bind()
      }
    }

    override fun bind() {
      hideView(holder.navContainer)
      if (holder.bannerIndex < steps.size) {
        hide(holder.contentContainer)
        steps[holder.bannerIndex].bind()
        // Runs after the index has moved. If the box was checked, the resulting unchecked event
        // removes the new banner, not the one just left, so the earlier banner stays in dismissed.
        holder.hideTodayCheckBox.isChecked = false
      }
    }

    override fun runAction() {
      steps[holder.bannerIndex].runAction()
    }

    fun addStep(step: BannerStep) {
      steps.add(step)
    }
  }

  private class ImageBannerStep(
    holder: ViewHolder,
    banner: Banner
  ) : BannerStep(holder, banner) {
    /**
     * Loaded once, while onCreateView builds the steps, rather than when the step is shown.
     */
    private val image = holder.loadImage(banner)
    private var buttonText: String? = null
    private var actionId: String? = null
    private var actionData: String? = null
    override fun next() {
      hide(holder.headerContainer)
    }

    override fun bind() {
      // INVISIBLE rather than GONE keeps the button's space in the layout when the banner has no
      // action.
      buttonText?.let {
        holder.actionButton.visibility = View.VISIBLE
        holder.actionButton.text = it
      } ?: run {
        holder.actionButton.visibility = View.INVISIBLE
      }
      image?.let {
        showContent(holder.headerContainer, it)
      } ?: hideView(holder.contentContainer)
    }

    override fun runAction() {
      // A banner with NoAction leaves actionData null, so pressing the action button does nothing.
      val url = actionData ?: return
      if (actionId == "WEB_VIEW") {
        holder.startIntent(holder.webViewIntent(url))
      } else {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(actionData))
        try {
          holder.startIntent(intent)
        } catch (e: ActivityNotFoundException) {
          // No browser on the device: the page opens in the SDK's web view.
          holder.startIntent(holder.webViewIntent(url))
        }
      }
    }

    init {
      // Here banner is the constructor parameter, which allows the smart casts that read url and
      // button.
      when (banner.action) {
        is WebViewAction -> {
          actionId = "WEB_VIEW"
          actionData = banner.action.url
          buttonText = banner.action.button
        }
        is WebBrowserAction -> {
          actionId = "WEB_BROWSER"
          actionData = banner.action.url
          buttonText = banner.action.button
        }
        NoAction -> {}
      }
    }
  }

  private class HtmlBannerStep(
    holder: ViewHolder,
    banner: Banner
  ) : BannerStep(holder, banner) {
    /**
     * The banner's resource is shown as HTML markup.
     */
    private val html = banner.resource
    override fun next() {
      hide(holder.bannerContainer)
    }

    override fun bind() {
      // HTML banners never show the action button, and runAction is empty to match.
      holder.actionButton.visibility = View.INVISIBLE
      showContent(holder.bannerContainer, html)
    }

    override fun runAction() {}
  }

  private object DefaultDismissCallback : () -> Unit {
    override fun invoke() {}
  }

  companion object {
    private const val ARG_BANNER_PLACEMENT = "com.alsavik.framework.banner.placement"

    /**
     * Stores the placement as a serializable argument, which onCreateView reads back.
     */
    fun create(placement: Banner.BannerPhase) = BannerDialogFragment().apply {
      arguments = Bundle().apply {
        putSerializable(ARG_BANNER_PLACEMENT, placement)
      }
    }
  }
}
