/*
 * Runs a sign-in screen with Google and Facebook buttons and hands the outcome back to the caller
 * as a result intent. Each button toggles its ProviderControl between sign-in and sign-out.
 * optionsFor wires each control's callbacks to pack either the identity and extra data or the
 * error into extras, then finish. parseResult, used by the caller, reads those extras back into a
 * SignInResult or throws.
 */
package com.alsavik.framework.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import common.LogTags
import app.async.ErrorCode
import java.io.Serializable
import app.deferred.LayoutIds
import app.deferred.ViewIds
import app.purchase.model.Provider
import R.ProviderControl

class EgSignInActivity : AppCompatActivity() {

    /**
     * Lazy, so a control is built on its first click or on the first forwarded activity result.
     */
    private val googleSignIn: ProviderControl by lazy {
        ProviderControl.create(this, optionsFor(Provider.GOOGLE))
    }

    private val facebookSignIn: ProviderControl by lazy {
        ProviderControl.create(this, optionsFor(Provider.FACEBOOK))
    }


    data class SignInResult(
            val provider: Provider,
            val identity: String,
            val data: Map<String, Any?>) {
        override fun toString(): String = "D(provider=$provider, identity=$identity, data=$data)"
    }

    companion object {

        // Reads the result intent; a failed sign-in is rethrown as the provider's error
        fun parseResult(intent: Intent): SignInResult {

            if (intent.hasExtra("com.alsavik.framework.sync.error")) {
                // The failure path stored the provider as the enum itself, so here it is read back
                // as a Serializable rather than by name.
                val provider: Provider = intent.getSerializableExtra("com.alsavik.framework.sync.provider") as Provider
                val error = intent.getStringExtra("com.alsavik.framework.sync.error") ?: ""
                throw when (provider) {
                    Provider.GOOGLE -> ErrorCode.SIGN_GOOGLE_SDK.toException(error)
                    Provider.FACEBOOK -> ErrorCode.SIGN_FACEBOOK_SDK.toException(error)
                }
            }

            // Keys come from the comma-joined list written in optionsFor; a key with no value
            // extra maps to the empty string, and no key list gives an empty map.
            val data: Map<String, Any?> = if (intent.hasExtra("com.alsavik.framework.sync.data.keys")) {
                intent.getStringExtra("com.alsavik.framework.sync.data.keys")?.split(",")?.associate { key ->
                    val skey: String = "com.alsavik.framework.sync.data." + key
                    key to (intent.getSerializableExtra(skey) ?: "")
                } ?: mapOf()
            } else mapOf()

            // The success path stored the provider by name, so valueOf rebuilds it; a missing name
            // throws IllegalArgumentException.
            return SignInResult(
                    provider = Provider.valueOf(intent.getStringExtra("com.alsavik.framework.sync.provider") ?: ""),
                    identity = intent.getStringExtra("com.alsavik.framework.sync.identity") ?: "",
                    data = data
            )
        }
    }


    private fun optionsFor(provider: Provider): ProviderControl.ControlBuilder = with(ProviderControl.ControlBuilder(provider = provider)) {
        onSuccess { id, data ->
            val intent = Intent()
            intent.putExtra("com.alsavik.framework.sync.provider", provider.name)
            intent.putExtra("com.alsavik.framework.sync.identity", id)
            if (data.isNotEmpty()) {
                // Joins keys with commas, e.g. keys a and b give "a,b"; since parseResult splits
                // on commas, keys must not contain one.
                intent.putExtra("com.alsavik.framework.sync.data.keys", data.keys.reduce { joined, next -> "$joined,$next" })
                // Every value must be Serializable for this cast to succeed.
                data.forEach { (key, data) ->
                    intent.putExtra("com.alsavik.framework.sync.data." + key, data as Serializable)
                }
            }
            this@EgSignInActivity.setResult(Activity.RESULT_OK, intent)
            this@EgSignInActivity.finish()
        }
        onFailure { throwable ->
            Log.e(LogTags.SIGN, "Attempt to sign in $provider. message - ${throwable.message}", throwable)
            val intent = Intent()
            intent.putExtra("com.alsavik.framework.sync.provider", provider)
            intent.putExtra("com.alsavik.framework.sync.error", "" + throwable.javaClass.name + " : " + throwable.message)
            // Failure also reports RESULT_OK; callers tell the outcomes apart by the error extra,
            // which parseResult checks first.
            this@EgSignInActivity.setResult(Activity.RESULT_OK, intent)
            this@EgSignInActivity.finish()
        }
        this
    }


    private fun bindButtons() {

        findViewById<Button>(ViewIds.googleButton).setOnClickListener {
            if (googleSignIn.isSignedIn()) googleSignIn.signOut()
            else googleSignIn.signIn(this)
        }
        findViewById<Button>(ViewIds.facebookButton).setOnClickListener {
            if (facebookSignIn.isSignedIn()) facebookSignIn.signOut()
            else facebookSignIn.signIn(this)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to both controls without filtering by request code here, and the call
        // creates both lazy controls if they don't exist yet.
        googleSignIn.handleActivityResult(requestCode, resultCode, data)
        facebookSignIn.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()

        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.signInActivity)
        bindButtons()
    }
}
