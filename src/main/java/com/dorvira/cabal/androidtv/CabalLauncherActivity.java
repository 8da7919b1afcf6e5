/*
 * Runs the game's startup screen: background music, a twelve-image slideshow that wraps into an
 * intro video, and the patch check that must finish before the game starts. On each start it
 * either reattaches to a running "patch" request or fetches the version manifest. It then picks
 * full or incremental patches by comparing versions and sizes, asks the user to confirm the
 * download, and shows progress through DownloadProgressListener. Once nothing is left to fetch,
 * onDownloadComplete asks for the installed version, and LaunchCallback opens CabalActivity. The
 * inner listeners share the activity's views, popup, music player and the funnel step kept in
 * funnelPrefs under "version".
 */
package com.dorvira.cabal.androidtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import download.Navigator;
import download.PatchDownloader;
import download.PatchEntry;
import download.VersionProvider;

import co.ab180.airbridge.Airbridge;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.dorvira.spicedownloader.NotVerifySpiceException;
import com.dorvira.spicedownloader.PatchService;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.time.Duration;
import java.time.LocalDateTime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.temp.Ln;

import spice.RequestManager;

import request.VersionRequest;

import listener.ProgressListener;
import listener.ProgressState;
import listener.RequestListener;
import listener.StateListener;

/**
 * Every request goes through spiceManager, so it has to be started in onStart before
 * startPatchCheck or any callback issues a request.
 */
public class CabalLauncherActivity
        extends Activity
{
    /**
     * Requests are told apart by cache key: "patch" for the download, "version" for the manifest
     * and "current_version" for the installed version, each with a cache duration of -1.
     */
    private RequestManager spiceManager = new RequestManager(PatchService.class);
    private SharedPreferences prefs;
    /**
     * The integer under "version" is a funnel step. parseManifest moves it from 1 to 2 when a
     * download is needed, and launchMainActivity moves it from 2 to 3. Any other value skips both
     * events.
     */
    private SharedPreferences funnelPrefs;

    private ProgressBar mainProgress;
    private ProgressBar subProgress;
    private TextView percentText;

    private TextView statusText;

    // For Slide Show
    private ImageSwitcher imageSwitcher;
    private Handler slideHandler;
    private Runnable slideRunnable;
    private ArrayList itemList = new ArrayList();
    /**
     * Callers step this by plus or minus one before calling advanceSlide, which folds it back into
     * 0..11.
     */
    private int slideIndex = 0;
    private Button prevButton;
    private Button nextButton;
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    private PopupWindow popup;
    /**
     * Filled in onCreate with one dot per slide; advanceSlide indexes all twelve, so the dots must
     * exist before its first call.
     */
    private ImageView[] dotViews = new ImageView[12];
    public long timeMs = 0L;

    private Button confirmButton;
    private Button exitButton;
    private Button dismissButton;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private MediaPlayer bgmPlayer;
    private Handler delayHandler;
    /**
     * Set to this activity in onCreate and never cleared here.
     */
    public static Context appContext;
    private RelativeLayout contentLayout;

    /**
     * Reached in three ways: when the patch check is skipped, when the manifest leaves nothing to
     * update, and when a download request succeeds. It drops the keep-screen-on flag that progress
     * updates add, fills both bars, sends two events, and then continues to the version lookup
     * that launches the game.
     */
    private void onDownloadComplete()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        statusText.setText(getString(StringRes.launcherStatusDownloadComplete));
        updateProgress(100, 100);

        HashMap extras = new HashMap()
        {
            {
                put("action", "finish");
            }
        };
        Airbridge.trackEvent("asset_download_complete", extras);

        extras = new HashMap()
        {
            {
                put("action", Integer.toString(patchVersion));
            }
        };
        Airbridge.trackEvent("patch_download_complete", extras);

        // Launching always goes through this lookup, so the installed version handed to the game
        // comes from VersionProvider and not from the manifest.
        checkVersion();
    }

    private void checkVersion()
    {
        // LaunchCallback gets an Integer on success and finishes the activity on failure.
        spiceManager.execute(new VersionProvider(), "current_version", -1L, new LaunchCallback(this));
    }

    private String getVersionUrl()
    {
        // The same URL is the base for relative patch directories in resolveUrl, so an override
        // also moves where patch files are fetched from.
        return DeviceInfo.getInstance().isVersionUrlOverridden() ? DeviceInfo.getInstance().getVersionUrlOverride() : getString(StringRes.patchManifestUrl);
    }

    /**
     * Runs 200 ms after the intro video starts, by way of delayHandler.
     */
    private void hideControls()
    {
        findViewById(ViewIdRes.launcherSlideControls).setVisibility(View.GONE);
        findViewById(ViewIdRes.launcherSlideDots).setVisibility(View.GONE);
        findViewById(ViewIdRes.launcherSlidePrev).setVisibility(View.GONE);
        findViewById(ViewIdRes.launcherSlideNext).setVisibility(View.GONE);
    }

    private void hideVideo()
    {
        findViewById(ViewIdRes.launcherIntroContainer).setVisibility(View.GONE);
        ((VideoView)findViewById(ViewIdRes.launcherIntroVideo)).pause();
    }

    /**
     * Creates and deletes a probe file in the app's external files directory. Any exception is
     * swallowed, so the result has no effect on later steps.
     */
    private void checkExternalStorage()
    {
        try
        {
            File file = new File(getExternalFilesDir(null), "temp.txt");
            file.createNewFile();
            file.delete();
        }
        catch (Exception localException)
        {
        }
    }

    /**
     * Folds slideIndex back into range, shows that slide, lights its dot and schedules the next
     * step. For example, "next" on slide 11 gives 12, which becomes 0 and plays the intro video;
     * "prev" on slide 0 gives -1, which becomes 11. Each call posts one more slideRunnable, so the
     * button handlers and showControls clear slideHandler first to keep a single timer.
     */
    private void advanceSlide()
    {
        if (this.slideIndex >= 12)
        {
            this.slideIndex = 0;
            // The slideshow continues underneath the video, because the next step is still posted
            // below after this call returns.
            playIntroVideo();
        }
        else if (this.slideIndex < 0)
        {
            this.slideIndex = 11;
        }
        // After the two branches the index is already in 0..11, so the modulo leaves it unchanged.
        this.slideIndex %= 12;
        this.imageSwitcher.setImageResource(DrawableSelector.getDrawableId(this.slideIndex));
        for (int i = 0; i < 12; i++) {
            if (i == this.slideIndex) {
                this.dotViews[i].setImageResource(DrawableRes.launcherSlideDotOn);
            } else {
                this.dotViews[i].setImageResource(DrawableRes.launcherSlideDotOff);
            }
        }
        // slideRunnable calls this method again, which makes a loop that advances every 4.5
        // seconds until the handler's queue is cleared.
        this.slideHandler.postDelayed(this.slideRunnable, 4500L);
    }

    private void setDefaultSlideAnimation()
    {
        imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, DrawableRes.launcherSlideInNext));
        imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, DrawableRes.launcherSlideOutNext));
    }

    /**
     * The percent label is read back from the bar, so it shows the value after ProgressBar clamps
     * it to 0..max, not the raw argument.
     */
    private void updateProgress(int mainValue, int subValue)
    {
        mainProgress.setProgress(mainValue);
        percentText.setText("" + mainProgress.getProgress());
        subProgress.setProgress(subValue);
    }

    private void setAltSlideAnimation()
    {
        imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, DrawableRes.launcherSlideInPrev));
        imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, DrawableRes.launcherSlideOutPrev));
    }

    /**
     * Clears any pending hideControls from playIntroVideo first. Without that, a video that ends
     * within 200 ms would have its controls hidden again right after they are shown. The slideshow
     * then restarts at slide 0 with a single timer.
     */
    private void showControls()
    {
        delayHandler.removeCallbacksAndMessages(null);
        slideIndex = 0;
        slideHandler.removeCallbacksAndMessages(null);
        advanceSlide();
        findViewById(ViewIdRes.launcherSlideControls).setVisibility(View.VISIBLE);
        findViewById(ViewIdRes.launcherSlideDots).setVisibility(View.VISIBLE);
        findViewById(ViewIdRes.launcherSlidePrev).setVisibility(View.VISIBLE);
        findViewById(ViewIdRes.launcherSlideNext).setVisibility(View.VISIBLE);
        hideVideo();
    }

    /**
     * Rewinds and plays the intro from the start. restartBackgroundMusic replaces the player
     * without starting it, so the music is silent during the video; the completion and back
     * handlers start it again.
     */
    private void playIntroVideo()
    {
        // Show the video container and start video playback
        VideoView videoview;
        findViewById(ViewIdRes.launcherIntroContainer).setVisibility(View.VISIBLE);
        videoview = (VideoView)findViewById(ViewIdRes.launcherIntroVideo);
        videoview.seekTo(0);
        videoview.start();
        restartBackgroundMusic();

        delayHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                hideControls();
            }
        }, 200);
    }

    /**
     * Builds a fresh player at the same 0.4 volume but does not start it. Once onDestroy or
     * launchMainActivity has set the player to null, this does nothing.
     */
    private void restartBackgroundMusic()
    {
        if (bgmPlayer != null)
        {
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = MediaPlayer.create(this, RawRes.launcherBgm);
            bgmPlayer.setVolume(0.4f, 0.4f);
        }
    }

    /**
     * Runs on every onStart. addListenerIfPending attaches a new DownloadProgressListener to a
     * "patch" request that is already running, for example after the activity returns to the
     * foreground. When none is running, the listener's onRequestNotFound starts the manifest
     * fetch.
     */
    private void startPatchCheck()
    {
        if (DeviceInfo.getInstance().isPatchCheckSkipped())
        {
            onDownloadComplete();
            return;
        }
        statusText.setText(getString(StringRes.launcherStatusCheckingPatch));
        spiceManager.addListenerIfPending(String.class, "patch", new DownloadProgressListener(this));
    }

    /**
     * Called from onResume so the flags are applied again each time the activity comes back. It is
     * limited to KitKat and later.
     */
    private void hideSystemUi()
    {
        if (sdkVersion >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    public String lastSpeed;
    public LocalDateTime startTime;
    public Navigator downloadState = null;
    public int patchVersion = 0;

    /**
     * Reports download progress only while the phase is DOWNLOADING or UNCOMPRESSING. For example,
     * 52428800 of 104857600 bytes gives 50.00, and 125 seconds elapsed gives "2min 5sec".
     * startTime must be set whenever downloadState is in one of those phases, because
     * Duration.between receives it directly. A totalBytes of 0 gives NaN or Infinity, not an
     * exception, because the division is done in float.
     */
    public void trackProgress(String trackingCode)
    {
        if ((downloadState == null) || ((!downloadState.phase.name().equals("DOWNLOADING")) && (!downloadState.phase.name().equals("UNCOMPRESSING")))) {
            return;
        }
        final float percentage = (float)downloadState.downloadedBytes / (float)downloadState.totalBytes * 100.0F;
        final String percentageFormatted = String.format("%.2f", percentage);

        // Nothing is sent once the last step has reached 99.9999 percent, so a finished download
        // is not reported as stopped.
        if ((this.downloadState.currentIndex == this.downloadState.totalCount) && (percentage >= 99.9999F)) {
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        Duration elapsedTime = Duration.between(this.startTime, now);
        final long minutes = elapsedTime.toMinutes();
        final long seconds = elapsedTime.getSeconds() % 60L;
        final String elapsedTimeForWeb = String.format("%dmin %dsec", minutes, seconds);
        final String stepProgress = String.format("%d / %d", this.downloadState.currentIndex, this.downloadState.totalCount);
        final String speed = this.lastSpeed + "/s";
        // Whole megabytes by integer division: 157286400 bytes gives "150 MB".
        final String stepTotalSize = String.format("%s %s", String.valueOf(this.downloadState.totalBytes / 1048576L), "MB");

        HashMap categoryMap = new HashMap()
        {
            {
                put("action", speed);
                put("label", stepTotalSize);
                put("value", percentage);
            }
        };
        HashMap attributeMap = new HashMap()
        {
            {
                put("Kind", downloadState.phase.name());
                put("Speed", speed);
                put("Percentage", percentageFormatted);
                put("AppElapsedTime", elapsedTimeForWeb);
                put("Step", stepProgress);
                put("StepTotalSizeMB", stepTotalSize);
                put("StepTotalSizeByte", downloadState.totalBytes);
                put("StepDataVersion", String.valueOf(downloadState.dataVersion));
            }
        };
        Airbridge.trackEvent(trackingCode, categoryMap, attributeMap);
    }

    /**
     * Closes the download popup first and clears the field, then lets the default handling finish
     * the activity.
     */
    public void onBackPressed()
    {
        if ((this.popup != null) && (this.popup.isShowing()))
        {
            this.popup.dismiss();
            this.popup = null;
        }
        super.onBackPressed();
    }

    /**
     * Sets up music, layout, fonts, slide dots, the slideshow and the intro video, then shows the
     * slideshow controls. The order matters: dots and slideHandler must exist before the first
     * advanceSlide, and the video listeners must be in place before showControls hides the video.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = this;
        this.delayHandler = new Handler();
        // The music starts before the layout is set and loops until the intro video replaces the
        // player or the game launches.
        this.bgmPlayer = MediaPlayer.create(this, RawRes.launcherBgm);
        this.bgmPlayer.setVolume(0.4f, 0.4f);
        this.bgmPlayer.start();
        this.bgmPlayer.setLooping(true);
        setContentView(LayoutRes.activityCabalLauncher);

        this.prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        this.funnelPrefs = getSharedPreferences("AdjustFunnelPrefs", MODE_PRIVATE);
        this.contentLayout = ((RelativeLayout)findViewById(ViewIdRes.launcherRoot));

        DeviceInfo.getInstance().setDebugPathEnabled(false);

        findViewById(ViewIdRes.launcherMainProgress).setVisibility(View.VISIBLE);
        findViewById(ViewIdRes.launcherSubProgress).setVisibility(View.VISIBLE);
        findViewById(ViewIdRes.launcherStatusText).setVisibility(View.VISIBLE);
        findViewById(ViewIdRes.launcherProgressPanel).setVisibility(View.VISIBLE);
        findViewById(ViewIdRes.launcherLoading).setVisibility(View.VISIBLE);

        ImageView logoImage = (ImageView) findViewById(ViewIdRes.launcherLogo);
        // popup starts as null on a new instance, so this branch fades in the logo and caption.
        if (this.popup == null)
        {
            logoImage.setVisibility(View.VISIBLE);
            Animation logoAnimation = AnimationUtils.loadAnimation(this, DrawableRes.launcherLogoFadeIn);
            logoImage.startAnimation(logoAnimation);
            findViewById(ViewIdRes.launcherLogoCaption).setVisibility(View.VISIBLE);
        }
        else
        {
            logoImage.setAnimation(null);
            logoImage.setVisibility(View.GONE);
            findViewById(ViewIdRes.launcherLogoCaption).setVisibility(View.GONE);
        }
        findViewById(ViewIdRes.viewIdJ).setVisibility(View.GONE);

        this.statusText = ((TextView)findViewById(ViewIdRes.launcherStatusText));
        this.mainProgress = ((ProgressBar)findViewById(ViewIdRes.launcherMainProgress));
        this.subProgress = ((ProgressBar)findViewById(ViewIdRes.launcherSubProgress));
        this.percentText = ((TextView)findViewById(ViewIdRes.launcherPercentText));

        this.prevButton = (Button)findViewById(ViewIdRes.launcherSlidePrev);
        this.nextButton = (Button)findViewById(ViewIdRes.launcherSlideNext);

        this.boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/spoqabold.ttf");
        this.regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/spoqaregular.ttf");

        this.statusText.setTypeface(regularTypeface);
        this.percentText.setTypeface(regularTypeface);

        ((TextView)findViewById(ViewIdRes.launcherNetworkHint)).setTypeface(this.regularTypeface);
        ((TextView)findViewById(ViewIdRes.launcherPercentSign)).setTypeface(this.regularTypeface);

        // Converts dp to pixels and truncates: at a density of 2.0, 6.5 dp becomes 13 px and 3.5
        // dp becomes 7 px.
        int dotSizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, getResources().getDisplayMetrics());
        int marginPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f, getResources().getDisplayMetrics());
        LinearLayout row1Dots = (LinearLayout)findViewById(ViewIdRes.launcherSlideDots);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSizePx, dotSizePx);
        dotParams.setMargins(marginPx, 0, marginPx, 0);

        // All twelve dots start in the off state; advanceSlide turns on the one for the current
        // slide.
        for (int i = 0; i < 12; i++)
        {
            ImageView dot = new ImageView(this);
            dot.setLayoutParams(dotParams);
            dot.setImageResource(DrawableRes.launcherSlideDotOff);
            row1Dots.addView(dot);
            dotViews[i] = dot;
        }
        DeviceInfo.getInstance().setExtraInputMethodEnabled(getResources().getBoolean(ColorRes.extraInputMethodEnabled));
        findViewById(ViewIdRes.viewIdK).setVisibility(View.GONE);
        findViewById(ViewIdRes.viewIdH).setVisibility(View.GONE);

        this.imageSwitcher = ((ImageSwitcher)findViewById(ViewIdRes.launcherSlideSwitcher));
        // An ImageSwitcher alternates between two views made by this factory; each one fills the
        // frame and is center-cropped.
        this.imageSwitcher.setFactory(new ViewSwitcher.ViewFactory()
        {
            public View makeView()
            {
                ImageView imageView = new ImageView(getApplicationContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });
        this.imageSwitcher.setImageResource(DrawableRes.launcherSlide01);
        setDefaultSlideAnimation();
        // This is the step the timer posts. It moves forward one slide with the forward animation
        // and then schedules the next step.
        this.slideRunnable = new Runnable()
        {
            public void run()
            {
                slideIndex = (slideIndex + 1);
                setDefaultSlideAnimation();
                advanceSlide();
            }
        };
        // Created before the first advanceSlide below, which posts to it.
        this.slideHandler = new Handler(Looper.getMainLooper());
        advanceSlide();

        // Clearing the queue before stepping restarts the 4.5-second wait and stops a second timer
        // from being added.
        this.prevButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                slideHandler.removeCallbacksAndMessages(null);
                slideIndex = (slideIndex - 1);
                setAltSlideAnimation();
                advanceSlide();
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                slideHandler.removeCallbacksAndMessages(null);
                slideIndex = (slideIndex + 1);
                setDefaultSlideAnimation();
                advanceSlide();
            }
        });
        Button playButton = (Button)findViewById(ViewIdRes.launcherIntroPlay);
        playButton.setTypeface(this.boldTypeface);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                playIntroVideo();
            }
        });
        Button backButton = (Button)findViewById(ViewIdRes.launcherIntroBack);
        backButton.setTypeface(this.boldTypeface);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showControls();
                if (bgmPlayer != null)
                {
                    bgmPlayer.start();
                    bgmPlayer.setLooping(true);
                }
            }
        });
        VideoView videoView = (VideoView)findViewById(ViewIdRes.launcherIntroVideo);
        // Points at the raw resource named intro inside this package.
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "//raw/" + "intro");

        // Starts playback as soon as the player is prepared, because setVideoURI prepares
        // asynchronously.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            public void onPrepared(MediaPlayer mp)
            {
                VideoView videoView = (VideoView)findViewById(ViewIdRes.launcherIntroVideo);
                videoView.start();
            }
        });
        videoView.setVideoURI(videoUri);
        // Shared by the completion and error handlers so both return to the slideshow and resume
        // the music.
        final MediaPlayer.OnCompletionListener videoEnded = new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                showControls();
                if (bgmPlayer != null)
                {
                    bgmPlayer.start();
                    bgmPlayer.setLooping(true);
                }
            }
        };
        videoView.setOnCompletionListener(videoEnded);
        // Stops playback and then follows the normal completion path. Returning true marks the
        // error as handled, so VideoView shows no error dialog and does not call the completion
        // listener a second time.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                try
                {
                    ((VideoView)findViewById(ViewIdRes.launcherIntroVideo)).stopPlayback();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                videoEnded.onCompletion(mp);
                return true;
            }
        });
        videoView.setBackgroundColor(Color.TRANSPARENT);
        // The screen opens in slideshow mode with the video hidden; this also resets the timer
        // started by the advanceSlide call above.
        showControls();

        Ln.getConfig().setLoggingLevel(Log.ERROR);
    }

    /**
     * Reports a stop event while downloadState still holds the last progress, then clears slide
     * callbacks so none run against a destroyed activity, and releases the music player.
     */
    protected void onDestroy()
    {
        trackProgress("patch_download_stop");
        slideHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        if (this.bgmPlayer != null)
        {
            this.bgmPlayer.release();
            this.bgmPlayer = null;
        }
    }

    /**
     * Adjust's session tracking follows the activity's pause and resume.
     */
    protected void onPause()
    {
        super.onPause();
        Adjust.onPause();
    }

    protected void onResume()
    {
        super.onResume();
        Adjust.onResume();
        hideSystemUi();
    }

    /**
     * spiceManager must be started before startPatchCheck makes its request. Because this runs on
     * every start, returning from the background checks again or reattaches to a running download.
     */
    protected void onStart()
    {
        this.spiceManager.start(this);
        super.onStart();
        checkExternalStorage();
        startPatchCheck();
    }

    protected void onStop()
    {
        // Stops the request manager when the activity leaves the screen; onStart starts it again.
        this.spiceManager.shouldStop();
        super.onStop();
    }


    //-----------------------------------------------------------------------------------------------------//
    // DownloadProgressListener
    //-----------------------------------------------------------------------------------------------------//
    public final class DownloadProgressListener
            implements RequestListener, ProgressListener, StateListener
    {
        /**
         * Used to format sizes and passed on to the requests this listener starts.
         */
        private Context context;
        /**
         * Speed baseline for formatSpeed, kept separately by each listener instance. Because it
         * starts at 0, the first sample divides by the whole clock value and comes out near zero.
         */
        private long lastTime = 0L;
        private long lastBytes = 0L;

        public DownloadProgressListener(Context context)
        {
            this.context = context;
        }

        /**
         * Hides the loading visuals and picks a message from the root cause: a verification
         * failure, a full disk recognized by its exact ENOSPC message, or a generic patch failure.
         * The whole block is wrapped so a formatting error cannot escape the callback.
         */
        public void onRequestFailure(SpiceException exception)
        {
            findViewById(ViewIdRes.launcherLoading).setVisibility(View.GONE);
            findViewById(ViewIdRes.launcherLogo).setAnimation(null);
            findViewById(ViewIdRes.launcherLogo).setVisibility(View.GONE);
            findViewById(ViewIdRes.launcherLogoCaption).setVisibility(View.GONE);
            try
            {
                Throwable cause = ExceptionUtils.getRootCause(exception);
                if (cause != null)
                {
                    if ((cause instanceof NotVerifySpiceException))
                    {
                        statusText.setText(getString(StringRes.launcherErrorVerifyFailed));
                    }
                    else if ("write failed: ENOSPC (No space left on device)".equals(cause.getMessage()))
                    {
                        statusText.setText(getString(StringRes.launcherErrorDiskFull));
                    }
                    else
                    {
                        Log.v("[CabalM|PatchFailure]", String.valueOf(cause.getMessage()));
                        statusText.setText(getString(StringRes.launcherErrorPatchFailed));
                    }
                }
                else
                {
                    Log.v("[CabalM|PatchFailure]", "Cause is null");
                    statusText.setText(getString(StringRes.launcherErrorPatchFailed));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * The String result is not used beyond the cast; a successful download leads to
         * onDownloadComplete.
         */
        public void onRequestSuccess(Object result)
        {
            onDownloadFinished((String)result);
        }

        public void onDownloadFinished(String result)
        {
            onDownloadComplete();
        }

        /**
         * Keeps the screen on while updates arrive; onDownloadComplete clears the flag. Only
         * Navigator progress is shown, and phases other than the three below are ignored.
         */
        public void onRequestProgressUpdate(ProgressState progress)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if ((progress instanceof Navigator))
            {
                Navigator p = (Navigator)progress;
                switch (p.phase) {
                    case DOWNLOADING:
                        // Reads like "(3/7) " followed by the phase label and the speed text from
                        // formatSpeed.
                        statusText.setText(formatCount(p) + getString(StringRes.launcherLabelDownloading) + formatSpeed(p));
                        updateProgress(p.mainPercent(), p.subPercent());
                        findViewById(ViewIdRes.launcherLoading).setVisibility(View.GONE);
                        findViewById(ViewIdRes.launcherLogo).setAnimation(null);
                        findViewById(ViewIdRes.launcherLogo).setVisibility(View.GONE);
                        findViewById(ViewIdRes.launcherLogoCaption).setVisibility(View.GONE);
                        break;
                    case VERIFING:
                        // Verification shows no speed, so the speed baseline is not updated during
                        // this phase.
                        statusText.setText(formatCount(p) + getString(StringRes.launcherLabelVerifying));
                        updateProgress(p.mainPercent(), p.subPercent());
                        findViewById(ViewIdRes.launcherLoading).setVisibility(View.GONE);
                        findViewById(ViewIdRes.launcherLogo).setAnimation(null);
                        findViewById(ViewIdRes.launcherLogo).setVisibility(View.GONE);
                        findViewById(ViewIdRes.launcherLogoCaption).setVisibility(View.GONE);
                        break;
                    case UNCOMPRESSING:
                        statusText.setText(formatCount(p) + getString(StringRes.launcherLabelUncompressing) + formatSpeed(p));
                        updateProgress(p.mainPercent(), p.subPercent());
                        findViewById(ViewIdRes.launcherLoading).setVisibility(View.GONE);
                        findViewById(ViewIdRes.launcherLogo).setAnimation(null);
                        findViewById(ViewIdRes.launcherLogo).setVisibility(View.GONE);
                        findViewById(ViewIdRes.launcherLogoCaption).setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }

        private String formatCount(Navigator p)
        {
            return String.format("(%d/%d) ", p.currentIndex, p.totalCount);
        }

        /**
         * Bytes per second since the previous call. For example, 3145728 more bytes over 1500 ms
         * gives 2097152 B/s. If the byte count went down (a new file starting) or no time has
         * passed, the speed is 0. The baseline moves to the current sample in every case.
         */
        private String formatSpeed(Navigator p)
        {
            long current = System.currentTimeMillis();
            long speed=0;
            if ((p.downloadedBytes >= lastBytes) && (current > lastTime))
            {
                speed = (p.downloadedBytes - lastBytes) * 1000L / (current - lastTime);
            }
            lastBytes = p.downloadedBytes;
            lastTime = current;

            return String.format(" %s/s (%s/%s)", Formatter.formatShortFileSize(context, speed), Formatter.formatShortFileSize(context, p.downloadedBytes), Formatter.formatShortFileSize(context, p.totalBytes));
        }

        /**
         * Called when no "patch" request is pending. It shows a status and fetches the patch
         * manifest under the key "version".
         */
        public void onRequestNotFound()
        {
            statusText.setText(getString(StringRes.launcherStatusFetchingVersion));
            String url = getVersionUrl();
            spiceManager.execute(new VersionRequest(url), "version", -1L, new PatchManifestCallback(this.context));
        }
    }

        //-----------------------------------------------------------------------------------------------------//
        // LaunchCallback
        //-----------------------------------------------------------------------------------------------------//
        public final class LaunchCallback
                implements RequestListener
        {
            /**
             * Used as the context for the AppsFlyer event sent before launch.
             */
            private Context outerContext;

            public LaunchCallback(Context outerContext)
            {
                this.outerContext = outerContext;
            }

            /**
             * Ends the activity without starting the game.
             */
            public void onRequestFailure(SpiceException spiceException)
            {
                finish();
            }

            /**
             * Sends the asset-finish events only at funnel step 2 and then stores 3, using commit
             * so the write completes before the activity finishes. It releases the music, passes
             * the installed version to DeviceInfo, and replaces this screen with the game activity
             * with no transition animation.
             */
            public void launchMainActivity(Integer result)
            {
                if (funnelPrefs.getInt("version", 0) == 2)
                {
                    AdjustEvent adjustevent = new AdjustEvent(StringTranslator.translate("kldief"));
                    adjustevent.addCallbackParameter("mp_region", getString(StringRes.adjustMpRegion));
                    Adjust.trackEvent(adjustevent);
                    AppsFlyerLib.getInstance().logEvent(this.outerContext, "f_asset_finish", null, new AppsFlyerRequestListener()
                    {
                        public void onSuccess()
                        {
                            Log.d("[CabalM|Launcher]", "Event sent successfully");
                        }

                        public void onError(int errorCode, String errorDesc)
                        {
                            Log.d("[CabalM|Launcher]", "Event failed to be sent:\nError code: " + errorCode + "\nError description: " + errorDesc);
                        }
                    });
                    SharedPreferences.Editor editor = funnelPrefs.edit();
                    editor.putInt("version", 3);
                    editor.commit();
                }
                if (bgmPlayer != null)
                {
                    bgmPlayer.release();
                    bgmPlayer = null;
                }
                Airbridge.stopTracking();
                DeviceInfo.getInstance().setClientVersion(result);

                Intent activityIntent = new Intent(CabalLauncherActivity.this, CabalActivity.class);
                statusText.setText(getString(StringRes.launcherStatusStartingGame));
                startActivity(activityIntent);
                // Turns off the transition animation between the launcher and the game.
                overridePendingTransition(0, 0);
                // Finishing means Back from the game does not return to the launcher.
                finish();
            }

            public void onRequestSuccess(Object result)
            {
                launchMainActivity((Integer)result);
            }
        }

        //-----------------------------------------------------------------------------------------------------//
        // PatchManifestCallback
        //-----------------------------------------------------------------------------------------------------//
        public final class PatchManifestCallback
                implements RequestListener
        {
            private Context context;

            public PatchManifestCallback(Context context)
            {
                this.context = context;
            }

            /**
             * Leaves the activity open with an error message; nothing retries the manifest fetch
             * here.
             */
            public void onRequestFailure(SpiceException spiceException)
            {
                Log.v("[CabalM|Launcher]", "버전파일 다운로드 실패");
                findViewById(ViewIdRes.launcherLoading).setVisibility(View.GONE);
                findViewById(ViewIdRes.launcherLogo).setAnimation(null);
                findViewById(ViewIdRes.launcherLogo).setVisibility(View.GONE);
                findViewById(ViewIdRes.launcherLogoCaption).setVisibility(View.GONE);
                statusText.setText(getString(StringRes.launcherErrorVersionDownload));
            }

            public void onRequestSuccess(Object result)
            {
                parseManifest((String)result);
            }

            /**
             * Walks the list from the end and keeps the first entry it sees for each description,
             * so the last entry in manifest order wins and the result is in reverse order. Entries
             * described as "NoExist" are always kept. For example, [v5 hash h1, v6 hash h2, v7
             * hash h1] becomes [v7, v6].
             */
            private void removeDuplicates(ArrayList<PatchEntry> items) {
                ArrayList result = new ArrayList();

                Set encountered = new HashSet();
                for (int i = items.size() - 1; i >= 0; i--) {
                    PatchEntry item = items.get(i);
                    String name = item.getDescription();
                    if (("NoExist".equals(name)) || (!encountered.contains(name))) {
                        encountered.add(item.getDescription());
                        result.add(item);
                    }
                }
                items.clear();
                items.addAll(result);
            }

            /**
             * Sums the file sizes; an empty list gives 0.
             */
            private long totalSize(ArrayList<PatchEntry> entries) {
                long sum = 0L;
                for (int i = 0; i < entries.size(); i++) {
                    PatchEntry current = entries.get(i);
                    sum += current.getSize();
                }
                return sum;
            }

            /**
             * Builds the download list from the manifest and the installed version, then completes
             * at once, asks the user through a popup, or starts the download directly. Any missing
             * key or wrong type, and any file name that cacheFile rejects, ends up in the
             * JSONException handler below.
             */
            public void parseManifest(final String manifestJson) {
                // 로컬에서 이미 설치된 버전을 가져온다.
                final int currentVersion = PatchService.getVersionDb().getInstalledVersion();

                Log.v("[CabalM|Launcher]", "버전파일 다운로드 성공");
                Log.v("[CabalM|Launcher]", "현재 버전: " + currentVersion);

                HashMap extras = new HashMap() {
                    {
                        put("action", currentVersion);
                    }
                };
                Airbridge.trackEvent("patch_download_start", extras);

                try {
                    JSONObject manifestObject = new JSONObject(manifestJson);
                    final String patchFileRootDirUrl = resolveUrl(manifestObject.getString("patchFileRootDirUrl"));
                    Log.v("[CabalM|Launcher]", "패치파일 디렉토리 URL: " + patchFileRootDirUrl);

                    JSONObject patchesObject = manifestObject.getJSONObject("patches");
                    JSONArray fullManifestList = patchesObject.getJSONArray("full");
                    JSONArray incrementalManifestList = patchesObject.getJSONArray("incrementals");
                    ArrayList olderPatches = new ArrayList();
                    ArrayList newerPatches = new ArrayList();
                    ArrayList newerIncrementalPatches = new ArrayList();
                    ArrayList fullPatches = new ArrayList();
                    ArrayList patchesToUpdate = new ArrayList();

                    // If the full list is empty, this stays at Integer.MAX_VALUE and
                    // currentMaxVersion stays at 0. Every newer incremental then lands in both
                    // olderPatches and newerPatches.
                    int fullPatchMinVersion = Integer.MAX_VALUE;
                    long lFullPatchesSize = 0L;
                    int currentMaxVersion = 0;

                    // 모든 전체 패치 파일 정보를 얻는다.
                    for (int i = 0; i < fullManifestList.length(); i++) {
                        JSONObject manifestEntryObject = fullManifestList.getJSONObject(i);
                        int versionNum = manifestEntryObject.getInt("version");
                        String fileName = manifestEntryObject.getString("fileName");
                        long fileSize = manifestEntryObject.getLong("fileSize");
                        String signature = manifestEntryObject.getString("signature");

                        fullPatchMinVersion = Math.min(fullPatchMinVersion, versionNum);
                        currentMaxVersion = Math.max(currentMaxVersion, versionNum);
                        PatchEntry patchEntry = new PatchEntry(versionNum, patchFileRootDirUrl + fileName, cacheFile(fileName), getFilesDir(), fileSize, signature, "NoExist");

                        fullPatches.add(patchEntry);
                        // Full patches newer than the installed version are the default list, and
                        // their sizes give the total that incremental patches are compared
                        // against.
                        if (versionNum > currentVersion) {
                            lFullPatchesSize += fileSize;
                            patchesToUpdate.add(new PatchEntry(versionNum, patchFileRootDirUrl + fileName, cacheFile(fileName), getFilesDir(), fileSize, signature, "NoExist"));
                        }
                    }

                    // 모든 증분 패치 파일 정보를 얻는다.
                    for (int i = 0; i < incrementalManifestList.length(); i++) {
                        JSONObject patch = incrementalManifestList.getJSONObject(i);
                        String filename = patch.getString("fileName");
                        int version = patch.getInt("version");
                        long fileSize = patch.getLong("fileSize");
                        String signature = patch.getString("signature");
                        String description = patch.getString("fileListHash");
                        if (currentVersion < version) {
                            newerIncrementalPatches.add(new PatchEntry(version, patchFileRootDirUrl + filename, cacheFile(filename), getFilesDir(), fileSize, signature, description));
                        }
                    }

                    // 증분 패치 파일들의 버전에 따른 분석작업
                    removeDuplicates(newerIncrementalPatches);

                    // Incrementals are sorted by their position relative to the full patches. Only
                    // those below the lowest full version or above the highest one are kept; those
                    // in between are dropped.
                    for (int i = 0; i < newerIncrementalPatches.size(); i++) {
                        PatchEntry patchEntry = (PatchEntry)newerIncrementalPatches.get(i);
                        // 전체 패치 최소 버전보다 낮고 설치된 버전보다 상위인 패치 버전을 추출한다.
                        if ((patchEntry.getVersion() < fullPatchMinVersion) && (currentVersion < patchEntry.getVersion())) {
                            olderPatches.add(patchEntry);
                        }
                        // 전체 패치 최대 버전보다 높고 설치된 버전보다 상위인 패치 버전을 추출한다.
                        if ((patchEntry.getVersion() > currentMaxVersion) && (currentVersion < patchEntry.getVersion())) {
                            newerPatches.add(patchEntry);
                        }
                    }
                    long lOldPatchesSize = totalSize(olderPatches);

                    // 앱에 최초 받을 때(즉, 전체 파일 갱신이 포함된다)
                    if (currentVersion == 0) {
                        patchesToUpdate.clear();
                        patchesToUpdate.addAll(fullPatches);
                        patchesToUpdate.addAll(newerPatches);
                    }
                    // 설치된 버전이 전체 패치 최소 버전보다 구버전일 때
                    else if (currentVersion < fullPatchMinVersion) {
                        // 전체 패치 최소 버전 이전의 증분 패치 총량이 전체 갱신보다 작을 때
                        if (lOldPatchesSize < lFullPatchesSize) {
                            patchesToUpdate.clear();
                            patchesToUpdate.addAll(olderPatches);
                            patchesToUpdate.addAll(newerPatches);
                        }
                        // 그렇지 않다면
                        else {
                            patchesToUpdate.addAll(newerPatches);
                        }
                    } else {
                        patchesToUpdate.addAll(newerPatches);
                    }

                    long lTotalPatchFileSize = totalSize(patchesToUpdate);

                    // An empty list skips the popup and the download and goes straight to
                    // launching.
                    if (patchesToUpdate.size() == 0) {
                        onDownloadComplete();
                        return;
                    }

                    // 패치파일 다운로드에 대한 두번째 단계 로깅
                    if (funnelPrefs.getInt("version", 0) == 1) {
                        AdjustEvent adjustevent = new AdjustEvent(StringTranslator.translate("94rdod"));
                        adjustevent.addCallbackParameter("mp_region", getString(StringRes.adjustMpRegion));
                        Adjust.trackEvent(adjustevent);
                        AppsFlyerLib.getInstance().logEvent(this.context, "f_asset_start", null, new AppsFlyerRequestListener()
                        {
                            public void onSuccess()
                            {
                                Log.d("[CabalM|Launcher]", "Event sent successfully");
                            }

                            public void onError(int errorCode, String errorDesc)
                            {
                                Log.d("[CabalM|Launcher]", "Event failed to be sent:\nError code: " + errorCode + "\nError description: " + errorDesc);
                            }
                        });
                        SharedPreferences.Editor editor = funnelPrefs.edit();
                        editor.putInt("version", 2);
                        editor.commit();
                    }

                    updateProgress(0, 0);
                    // 다운로드가 요구되는 파일들이 있다면
                    if (lTotalPatchFileSize > 0L) {
                        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // 다운로드 확인 팝업을 띄운다.
                        View patchDownloadLayout = inflater.inflate(LayoutRes.launcherPatchPopup, (ViewGroup)findViewById(ViewIdRes.patchPopupRoot));
                        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                            patchDownloadLayout.setSystemUiVisibility(5894);
                        }
                        findViewById(ViewIdRes.launcherLoading).setVisibility(View.GONE);
                        findViewById(ViewIdRes.launcherLogo).setAnimation(null);
                        findViewById(ViewIdRes.launcherLogo).setVisibility(View.GONE);
                        findViewById(ViewIdRes.launcherLogoCaption).setVisibility(View.GONE);
                        // Any earlier popup is closed before it is replaced, so only one stays on
                        // screen.
                        if (popup != null) {
                            popup.dismiss();
                        }
                        popup = new PopupWindow(patchDownloadLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        popup.showAtLocation(patchDownloadLayout, Gravity.CENTER, 0, 0);

                        ((TextView)popup.getContentView().findViewById(ViewIdRes.patchPopupSize)).setText(lTotalPatchFileSize / 1024L / 1024L + 1L + "MB");
                        ((TextView)popup.getContentView().findViewById(ViewIdRes.patchPopupSize)).setTypeface(regularTypeface);
                        ((TextView)popup.getContentView().findViewById(ViewIdRes.patchPopupMessage)).setTypeface(regularTypeface);
                        ((TextView)popup.getContentView().findViewById(ViewIdRes.patchPopupNotice)).setTypeface(regularTypeface);
                        ((TextView)popup.getContentView().findViewById(ViewIdRes.patchPopupTitle)).setTypeface(boldTypeface);

                        confirmButton = ((Button)patchDownloadLayout.findViewById(ViewIdRes.patchPopupConfirm));
                        confirmButton.setTypeface(boldTypeface);
                        // The click handler captures the list it will download. The request uses
                        // the key "patch", so a later startPatchCheck can reattach to it.
                        confirmButton.setOnClickListener(new CabalLauncherActivity.ItemClickListener(patchesToUpdate)
                        {
                            public void onClick(View v)
                            {
                                popup.dismiss();
                                popup = null;

                                spiceManager.execute(new PatchDownloader(this.items, context), "patch", -1L, new DownloadProgressListener(context));

                                HashMap extras = new HashMap()
                                {
                                    {
                                        put("action", "start");
                                    }
                                };
                                Airbridge.trackEvent("asset_download_start", extras);
                            }
                        });
                        // Declining the download closes the popup and ends the activity; the close
                        // button below does the same.
                        exitButton = ((Button)patchDownloadLayout.findViewById(ViewIdRes.patchPopupExit));
                        exitButton.setTypeface(boldTypeface);
                        exitButton.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                popup.dismiss();
                                popup = null;
                                finish();
                            }
                        });
                        dismissButton = ((Button)patchDownloadLayout.findViewById(ViewIdRes.patchPopupClose));
                        dismissButton.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                popup.dismiss();
                                popup = null;
                                finish();
                            }
                        });
                    }
                    // 패치파일의 크기가 0 이라면
                    else {
                        Log.v("[CabalM|Launcher]", "패치파일의 크기가 0 입니다");
                        spiceManager.execute(new PatchDownloader(patchesToUpdate, context), "patch", -1L, new DownloadProgressListener(context));
                    }

                } catch (JSONException e) {
                    findViewById(ViewIdRes.launcherLoading).setVisibility(View.GONE);
                    findViewById(ViewIdRes.launcherLogo).setAnimation(null);
                    findViewById(ViewIdRes.launcherLogo).setVisibility(View.GONE);
                    findViewById(ViewIdRes.launcherLogoCaption).setVisibility(View.GONE);

                    statusText.setText(getString(StringRes.launcherErrorVersionParse));
                    Log.e("[CabalM|Launcher]", "Json parsing error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            /**
             * Resolves a manifest file name inside the cache directory and rejects any name whose
             * canonical path leaves it. For example, "../x" fails the check. The separator added
             * to the base path also stops a sibling directory such as "cache2" from passing the
             * prefix test. Failures are raised as JSONException so parseManifest treats them as a
             * bad manifest.
             */
            private File cacheFile(String fileName) throws JSONException {
                File base = getCacheDir();
                File file = new File(base, fileName);
                try {
                    String basePath = base.getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(basePath)) {
                        throw new JSONException("Invalid fileName: " + fileName);
                    }
                } catch (IOException e) {
                    throw new JSONException("Invalid fileName: " + fileName);
                }
                return file;
            }

            /**
             * A value containing "://" is used unchanged, so it must already end with a slash for
             * file names to join correctly. Any other value is placed under the directory of the
             * version URL with a slash added: a version URL ending in /cdn/version.json and a
             * value of patches give .../cdn/patches/. A null or empty value gives null.
             */
            private final String resolveUrl(String url) {
                if ((url == null) || (url.isEmpty())) {
                    return null;
                }
                if (url.contains("://")) {
                    return url;
                }
                String versionUrl = getVersionUrl();

                int lastSlashIndex = versionUrl.lastIndexOf("/") + 1;
                String basePath = versionUrl.substring(0, lastSlashIndex);
                return basePath + url + "/";
            }
        }

        /**
         * Lets an anonymous click handler carry the patch list. It holds the same list object it
         * was given, not a copy.
         */
        public abstract class ItemClickListener
                implements View.OnClickListener
        {
            protected ArrayList items;

            public ItemClickListener(ArrayList items)
            {
                this.items = items;
            }
        }
}
