/*
 * Lets the user pick English or Korean and applies the choice as the app locale. Tapping a
 * language writes "2" (English) or "1" (Korean) under "Language" in AdjustFunnelPrefs at once and
 * marks only that button as selected. Confirm does nothing until one of the two buttons is
 * selected. It then maps the stored value to a language code, updates the default locale and the
 * resource configuration, and starts LanguageConfirmActivity. Cancel and close finish without
 * changing the locale, but a tapped language is already saved.
 */
package com.dorvira.cabal.androidtv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.Locale;

public class LanguageSelectActivity extends Activity{
	
	private SharedPreferences prefs;
    public static final int sdkVersion = Build.VERSION.SDK_INT;
	private Typeface typeface;
	private Button confirmButton;
	private Button cancelButton;
	private Button closeButton;
	private Button englishButton;
	private Button koreanButton;
	private PopupWindow popupWindow;
	

	private void launchLanguageConfirm()
	{
		Intent intent = new Intent(getApplication(), LanguageConfirmActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("LOG_TAG0", "Loading language Select: ");
		prefs = getSharedPreferences("AdjustFunnelPrefs", MODE_PRIVATE);
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.activity_language_select, (ViewGroup) findViewById(R.id.language_select_root));
		setContentView(popupView);
		// Same immersive full-screen flags as the confirmation screen, available from API 19.
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			popupView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        confirmButton = (Button) popupView.findViewById(R.id.language_select_confirm);
        confirmButton.setTypeface(typeface);
        confirmButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Selection lives only on the buttons, not in preferences, so a value saved on an
				// earlier visit does not enable confirm by itself.
				if (englishButton.isSelected() == true || koreanButton.isSelected() == true) {
			        String language = prefs.getString("Language", Integer.toString(2));
			        Log.d("LOG_TAG", "language data: " + language);
			    	// Traced: tapping Korean stores "1", which maps to "ko", and tapping English
			    	// stores "2", which maps to "en". Any other stored string is passed to Locale
			    	// unchanged.
			    	if (language.equals(Integer.toString(2)) == true) {
		        		language = "en";
			    	}
			    	else if (language.equals(Integer.toString(1)) == true) {
			    		language = "ko";
			    	}
			    	
			    	Locale locale = new Locale(language);
			    	// Sets the JVM default locale and this context's resource configuration, so
			    	// strings loaded through getResources afterwards use the new language.
			    	Locale.setDefault(locale);
			    	Configuration config = new Configuration();
			    	config.locale = locale;
			    	getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			    	launchLanguageConfirm();
			    }
			}
		});
        cancelButton = (Button) popupView.findViewById(R.id.language_select_cancel);
        cancelButton.setTypeface(typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Leaves without starting another screen; a language tapped earlier stays saved.
				popupWindow.dismiss();
				popupWindow = null;
				finish();
			}
		});
        closeButton = (Button) popupView.findViewById(R.id.language_select_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				popupWindow.dismiss();
				popupWindow = null;
				finish();
			}
		});
        englishButton = (Button) popupView.findViewById(R.id.language_select_english);
        englishButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Saved immediately rather than on confirm, so cancelling later does not undo it.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("Language", Integer.toString(2));
				editor.commit();
				englishButton.setSelected(true);
				koreanButton.setSelected(false);
			}
		});
        koreanButton = (Button) popupView.findViewById(R.id.language_select_korean);
        koreanButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("Language", Integer.toString(1));
				editor.commit();
				englishButton.setSelected(false);
				koreanButton.setSelected(true);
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
