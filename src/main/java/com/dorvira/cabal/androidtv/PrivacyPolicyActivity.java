/*
 * Shows a full-screen terms and privacy screen with two underlined links that open web pages, and
 * buttons that decide whether the user goes on. Agree records the agreement through AgreeDbHelper
 * with the value 1, starts CabalLauncherActivity and finishes. Cancel and close just finish, with
 * nothing recorded. Links open in a Custom Tab that shows the page title, and fall back to
 * WebViewActivity when no activity can handle the tab intent.
 */
package com.dorvira.cabal.androidtv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.alsavik.framework.ui.activities.WebViewActivity;

public class PrivacyPolicyActivity extends Activity{
	
	
	private Typeface typeface;
	private WebView webView = null;
    public static final int sdkVersion = Build.VERSION.SDK_INT;
	private Button agreeButton;
	private Button cancelButton;
	private Button closeButton;
	private PopupWindow popupWindow;
	
	/**
	 * The agreement is saved before the launcher starts, and finish() keeps this screen off the
	 * back stack so back cannot reopen it.
	 */
	private void saveAgreementAndLaunch()
	{
		AgreeDbHelper db = AgreeDbHelper.getInstance(getApplicationContext());
		db.saveAgreement(1);
		Intent intent = new Intent(getApplication(), CabalLauncherActivity.class);
        startActivity(intent);
        finish();
	}
	
	/**
	 * The string is parsed with Uri.parse. Only ActivityNotFoundException switches to the
	 * fallback, and any other exception propagates to the click handler.
	 */
	public void openUrl(Context context, String urlString) {
		try {
            new CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, Uri.parse(urlString));
        } catch (ActivityNotFoundException e) {
            // no browser on the device: the page opens in the SDK's web view
            WebViewActivity.open(this, urlString);
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.activity_privacy_policy, (ViewGroup) findViewById(R.id.privacy_policy_root));
		
		setContentView(popupView);
		// Same immersive full-screen flags as the language screens, available from API 19.
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			popupView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        TextView descView=(TextView)findViewById(R.id.privacy_policy_terms_link);
        // ORs the underline bit into the existing paint flags, so flags already set on the view
        // are kept.
        descView.setPaintFlags(descView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        descView.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view)
        	{
                openUrl(PrivacyPolicyActivity.this, "https://portal.gamepublisher.example/agreement.html");
        	}
        });
        descView=(TextView)findViewById(R.id.privacy_policy_privacy_link);
        descView.setPaintFlags(descView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    	descView.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view)
        	{
                openUrl(PrivacyPolicyActivity.this, "https://portal.gamepublisher.example/privacy.html");
        	}
        });
        agreeButton = (Button) popupView.findViewById(R.id.privacy_policy_agree);
        agreeButton.setTypeface(typeface);
        agreeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				saveAgreementAndLaunch();
			}
		});
        // Finishing here skips saveAgreementAndLaunch, so no agreement is stored and the launcher
        // is not started.
        cancelButton = (Button) popupView.findViewById(R.id.privacy_policy_cancel);
        cancelButton.setTypeface(typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				popupWindow.dismiss();
				popupWindow = null;
				finish();
			}
		});
        closeButton = (Button) popupView.findViewById(R.id.privacy_policy_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				popupWindow.dismiss();
				popupWindow = null;
				finish();
			}
		});
		
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		
	}
}
