package app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class FileChooserChromeClient(private val activity: Activity) : WebChromeClient() {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var legacyCallback: ValueCallback<Uri>? = null

    @Suppress("DEPRECATION")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes belong to other callers; only the picker launched here is answered.
        if (requestCode != IMAGE_REQUEST_CODE) return

        // Every path answers the stored callback, with null on cancel, because WebView opens no
        // further chooser until the pending one is answered.
        if (resultCode != Activity.RESULT_OK) {
            filePathCallback?.onReceiveValue(null)
            legacyCallback?.onReceiveValue(null)
            filePathCallback = null
            legacyCallback = null
            return
        }

        if (data == null || TextUtils.isEmpty(data.dataString)) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            return
        }

        // Only the single picked image is forwarded, as a one-element array.
        filePathCallback?.onReceiveValue(arrayOf(Uri.parse(data.dataString)))
        filePathCallback = null
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        val popup = WebView(view.context)
        popup.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            allowFileAccess = true
            allowContentAccess = true
        }
        // Popups reuse this client so they can open the file chooser too.
        popup.webChromeClient = this
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        resultMsg.sendToTarget()
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Kept until onActivityResult; returning true makes this client responsible for answering
        // it.
        this.filePathCallback = filePathCallback
        launchImagePicker()
        return true
    }

    private fun launchImagePicker() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "vnd.android.cursor.dir/image"
        intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val intentChooser = Intent.createChooser(intent, "Image Select")
        activity.startActivityForResult(intentChooser, IMAGE_REQUEST_CODE)
    }

    companion object {
        internal const val IMAGE_REQUEST_CODE = 3003
    }
}
