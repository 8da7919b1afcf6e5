/*
 * Shows a full-screen confirmation of the language stored under "Language" in AdjustFunnelPrefs,
 * where "2" is assumed when nothing is stored. The message and notice are built as HTML with one
 * part coloured cyan. Which part is coloured, and which notice suffix is appended, depend on
 * whether the stored value equals "2". Continue starts CabalLauncherActivity, while either select
 * button writes "2" back and opens LanguageSelectActivity without a transition. Both paths finish
 * this activity, so back does not return to it.
 */
package com.dorvira.cabal.androidtv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

public class LanguageConfirmActivity extends Activity{
	
	private Typeface typeface;
	private SharedPreferences prefs;
    /**
     * Read once at class load; it gates the immersive flags, which exist from KitKat (API 19) on.
     */
    public static final int sdkVersion = Build.VERSION.SDK_INT;
	private Button continueButton;
	private Button selectLanguageButton;
	private Button selectLanguageAltButton;
	private PopupWindow popupWindow;
	/**
	 * finish() after startActivity drops this screen from the back stack, so back from the
	 * launcher does not show it again.
	 */
	private void launchCabal()
	{
		Intent intent = new Intent(getApplication(), CabalLauncherActivity.class);
        startActivity(intent);
        finish();
	}
	/**
	 * Passing 0 for both animations switches screens without a transition.
	 */
	private void launchLanguageSelect()
	{
		Intent intent = new Intent(getApplication(), LanguageSelectActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("AdjustFunnelPrefs", MODE_PRIVATE);
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        
        View popupView = layoutInflater.inflate(R.layout.activity_language_confirm, (ViewGroup) findViewById(R.id.language_confirm_root));
		// Hides the status and navigation bars and lets the layout extend under them. In sticky
		// immersive mode the bars hide again shortly after a swipe reveals them.
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			popupView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
		setContentView(popupView);
        // A missing key reads as "2", so a first launch takes the first branch.
        String language = prefs.getString("Language", Integer.toString(2));
        Log.d("LOG_TAG", "language data: " + language);
    	// For "2" the message tail is coloured. Any other value, such as "1", colours the body
    	// instead and appends the other notice suffix.
    	if (language.equals(Integer.toString(2)) == true) {
	    	TextView descView = (TextView) findViewById(R.id.language_confirm_message);
	    	descView.setText(Html.fromHtml(getString(R.string.language_confirm_message_title) + "<br />" + getString(R.string.language_confirm_message_body) + "<font color=\"#3bfdff\">" + getString(R.string.language_confirm_message_tail) + "</font>"));
	    	descView = (TextView) findViewById(R.id.language_confirm_notice);
	    	descView.setText(Html.fromHtml(getString(R.string.language_confirm_notice) + getString(R.string.language_confirm_notice_english)));
    	}
    	else {
	    	TextView descView=(TextView)findViewById(R.id.language_confirm_message);
	    	descView.setText(Html.fromHtml(getString(R.string.language_confirm_message_title) + "<br /><font color=\"#3bfdff\">" + getString(R.string.language_confirm_message_body) + "</font>" + getString(R.string.language_confirm_message_tail)));
	    	descView=(TextView)findViewById(R.id.language_confirm_notice);
	    	descView.setText(Html.fromHtml(getString(R.string.language_confirm_notice) + getString(R.string.language_confirm_notice_other)));
    	}
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        continueButton = (Button) popupView.findViewById(R.id.language_confirm_continue);
        continueButton.setTypeface(typeface);
        continueButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				launchCabal();
				
			}
		});
        selectLanguageButton = (Button) popupView.findViewById(R.id.language_confirm_select);
        selectLanguageButton.setTypeface(typeface);
        selectLanguageButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// commit() writes synchronously before LanguageSelectActivity starts, so that
				// screen sees the value just stored.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("Language", Integer.toString(2));
				editor.commit();
				popupWindow.dismiss();
				popupWindow = null;
				launchLanguageSelect();	
			}
		});
        selectLanguageAltButton = (Button) popupView.findViewById(R.id.language_confirm_select_alt);
        selectLanguageAltButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("Language", Integer.toString(2));
				editor.commit();
				popupWindow.dismiss();
				popupWindow = null;
				launchLanguageSelect();	
			}
		});
		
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
}
