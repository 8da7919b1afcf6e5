/*
 * Runs the first screen: it sets up the attribution SDKs, plays an intro video, shows a notice,
 * then hands off to CabalLauncherActivity. onCreate styles the notice and configures Adjust. On a
 * first launch only (stored "version" is 0) it sends launch events to Adjust and AppsFlyer, then
 * marks that launch in AdjustFunnelPrefs. It then initializes Airbridge with automatic tracking
 * off. onResume plays the bundled video. When the video ends the notice fades in and the handler
 * moves on after 3 seconds, while a playback error moves on at once.
 */
package com.dorvira.cabal.androidtv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.VideoView;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.AirbridgeLogLevel;
import co.ab180.airbridge.AirbridgeOption;
import co.ab180.airbridge.AirbridgeOptionBuilder;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

public class SplashActivity extends Activity{
    private SharedPreferences prefs; 
    /**
     * Created on the main thread, so posted Runnables run there; onPause clears all its pending
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Starts Airbridge tracking here because the option below turns automatic start off. It is
     * reached from the 3-second delay after the video or from a playback error, and finish()
     * removes the splash from the back stack.
     */
    private void proceedToLauncher()
	{
		Airbridge.startTracking();
    	prefs.getInt("version", 0);
		Intent intent = new Intent(getApplication(), CabalLauncherActivity.class);
		startActivity(intent);
		finish();
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        prefs = getSharedPreferences("AdjustFunnelPrefs", MODE_PRIVATE);
        TextView descView=(TextView)findViewById(R.id.splash_notice_text);
        Typeface typeFace=Typeface.createFromAsset(getAssets(),"fonts/spoqaregular.ttf");
        descView.setTypeface(typeFace);
        descView.setText(Html.fromHtml(getString(R.string.splash_notice_prefix) + " <font color=\"#c01906\">" + getString(R.string.splash_notice_highlight) + "</font>" + getString(R.string.splash_notice_suffix)));
        Q.l_2.b(this).c(new Q.a_2() { 
			@Override
			public void a(String type, Bundle extras) {
				
			}});
        StringTranslator.initMaps();
        AdjustConfig adjustConfig = new AdjustConfig(this, getString(R.string.adjust_app_token), "production");
        // Each secret part is read as a string resource and parsed with Integer.parseInt, so a
        // non-numeric resource throws NumberFormatException during onCreate.
        adjustConfig.setAppSecret(1L, Integer.parseInt(getString(R.string.adjust_secret_info1)), Integer.parseInt(getString(R.string.adjust_secret_info2)), Integer.parseInt(getString(R.string.adjust_secret_info3)), Integer.parseInt(getString(R.string.adjust_secret_info4)));
        adjustConfig.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(adjustConfig);
        // The missing key reads as 0, so only a run where version was never written sends these
        // events. Writing 1 afterwards stops later launches from sending them again.
        if (prefs.getInt("version", 0) == 0) {
			AdjustEvent event = new AdjustEvent(StringTranslator.translate("z2zevj"));
			event.addCallbackParameter("mp_region", getString(R.string.adjust_mp_region));
			Adjust.trackEvent(event);
			// Sends the event with null values. The listener only logs the outcome, and a failed
			// send is not retried.
			AppsFlyerLib.getInstance().logEvent(this, "f_launch", null, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    Log.d("CABAL_Splash", "Event sent successfully");
                }

                @Override
                public void onError(int errorCode, String errorDesc) {
                    Log.d("CABAL_Splash", "Event failed to be sent:\n" +
                            "Error code: " + errorCode + "\n"
                            + "Error description: " + errorDesc);
                }
            });
			
	        
			SharedPreferences.Editor editor = prefs.edit(); 
			editor.putInt("adjustLogVersion", 2);
			editor.putInt("version", 1);
			// commit() writes synchronously, so the first-launch mark is stored before the screen
			// moves on.
			editor.commit();
		}
        
        final AirbridgeOption airbridgeOption = new AirbridgeOptionBuilder(getResources().getString(R.string.airbridge_app_name),
                getResources().getString(R.string.airbridge_app_token))
                .setAutoStartTrackingEnabled(false) // 자동으로 트래킹이 시작될 지 여부를 결정합니다
                .setSDKSignature(getResources().getString(R.string.airbridge_sdk_signature_secret_id),
                        getResources().getString(R.string.airbridge_sdk_signature_secret))
                .setLogLevel(AirbridgeLogLevel.DEBUG)
                .build();

        // Airbridge 초기화
        Airbridge.initializeSDK(
                this.getApplication(),
                airbridgeOption
        );
        
        // 지연된 딥링크 처리를 위한 핸들러 등록
        Airbridge.handleDeferredDeeplink(uri -> {
            // A null uri means there is no deferred deeplink, and it is ignored.
            if (uri != null) {
                Log.v("Airbridge", "Deferred deeplink: " + uri.toString());
            }
        });
        Log.v("Airbridge", "AirbridgeInitialized");
    }

	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
		// Cancels the pending 3-second Runnable, so leaving while the notice shows stops the
		// hand-off. onResume then replays the video rather than restarting the timer.
		handler.removeCallbacksAndMessages(null);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Adjust.onResume();
		
		// Each resume resets the view to video shown and notice hidden, and setVideoURI below
		// starts playback from the beginning again.
		VideoView videoView =(VideoView)findViewById(R.id.splash_video);
		videoView.setVisibility(View.VISIBLE);
		findViewById(R.id.splash_notice_container).setVisibility(View.GONE);
        Uri video = Uri.parse("android.resource://" + getPackageName() + "//raw/est_ci");
        // Playback begins only when the player reports it is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                VideoView videoView =(VideoView)findViewById(R.id.splash_video);
                videoView.start();
            }
        });
        videoView.setVideoURI(video);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				findViewById(R.id.splash_video).setVisibility(View.GONE);
				findViewById(R.id.splash_notice_container).setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_notice_show);
				findViewById(R.id.splash_notice_container).startAnimation(anim);
                // The 3000 ms delay lets the notice animation play and stay on screen before
                // proceedToLauncher runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        proceedToLauncher();
                    }
                }, 3000);
			}
		});
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				try
				{
					((VideoView)findViewById(R.id.splash_video)).stopPlayback();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				proceedToLauncher();
				return true;
			}
		});
	
	}
}
