package com.dorvira.cabal.androidtv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import androidx.browser.customtabs.CustomTabsIntent;

import com.alsavik.framework.ui.activities.WebViewActivity;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowViewGroup;

import testsupport.AppTestRunner;

/** The launcher's slide carousel, the language screens and the privacy-policy screen. */
@RunWith(AppTestRunner.class)
public class LauncherScreensTest {

    /** Robolectric's ViewAnimator shadow never moves the real child index; this lets the real ImageSwitcher switch. */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    private static int resId(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Asserts the carousel shows slide {@code index} (launcher_slide_01..12) with only its dot lit. */
    private static void assertSlide(Activity a, int index) {
        ImageView shown = (ImageView) ((ImageSwitcher) a.findViewById(ViewIdRes.launcherSlideSwitcher)).getCurrentView();
        assertEquals(String.format("launcher_slide_%02d", index + 1), a.getResources().getResourceEntryName(resId(shown)));
        LinearLayout dots = a.findViewById(ViewIdRes.launcherSlideDots);
        assertEquals(12, dots.getChildCount());
        for (int i = 0; i < 12; i++) {
            assertEquals("dot " + i, i == index ? DrawableRes.launcherSlideDotOn : DrawableRes.launcherSlideDotOff,
                    resId((ImageView) dots.getChildAt(i)));
        }
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    @Config(shadows = RealViewAnimator.class)
    public void carouselStepsThroughTwelveSlidesAndWrapsForwardIntoTheIntroVideo() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<CabalLauncherActivity> launcher = Robolectric.buildActivity(CabalLauncherActivity.class).create();
        CabalLauncherActivity a = launcher.get();
        View controls = a.findViewById(ViewIdRes.launcherSlideControls);
        View intro = a.findViewById(ViewIdRes.launcherIntroContainer);
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(ViewIdRes.launcherIntroVideo));
        assertSlide(a, 0);
        assertEquals(View.GONE, intro.getVisibility());

        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertSlide(a, 1);
        for (int i = 2; i < 12; i++) {
            a.findViewById(ViewIdRes.launcherSlideNext).performClick();
            assertSlide(a, i);
        }
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(4499)); // a click restarts the timer
        assertSlide(a, 11);

        // forward past the last slide: back to the first, the intro video plays and the controls hide
        a.findViewById(ViewIdRes.launcherSlideNext).performClick();
        assertSlide(a, 0);
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, controls.getVisibility());

        video.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.GONE, intro.getVisibility());
        assertSlide(a, 0);

        // backward past the first slide: the last one, no video
        a.findViewById(ViewIdRes.launcherSlidePrev).performClick();
        assertSlide(a, 11);
        assertEquals(View.GONE, intro.getVisibility());
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        // a closed launcher's carousel stops
        launcher.destroy();
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertSlide(a, 11);
    }

    @Test
    public void languageIsChosenConfirmedAndLeadsToTheLauncher() {
        LanguageSelectActivity select = Robolectric.buildActivity(LanguageSelectActivity.class).setup().get();
        SharedPreferences prefs = select.getSharedPreferences("AdjustFunnelPrefs", 0);
        select.findViewById(R.id.language_select_confirm).performClick();
        assertNull("nothing chosen yet", next(select));

        select.findViewById(R.id.language_select_korean).performClick();
        assertEquals("1", prefs.getString("Language", null));
        LanguageConfirmActivity confirm = Robolectric.buildActivity(LanguageConfirmActivity.class).setup().get();
        assertTrue(((TextView) confirm.findViewById(R.id.language_confirm_notice)).getText().toString()
                .endsWith(confirm.getString(R.string.language_confirm_notice_other)));
        confirm.findViewById(R.id.language_confirm_select).performClick(); // choose again: back to English
        assertEquals("2", prefs.getString("Language", null));
        assertEquals(LanguageSelectActivity.class.getName(), next(confirm).getComponent().getClassName());

        LanguageSelectActivity korean = Robolectric.buildActivity(LanguageSelectActivity.class).setup().get();
        korean.findViewById(R.id.language_select_korean).performClick();
        korean.findViewById(R.id.language_select_confirm).performClick();
        assertEquals("ko", Locale.getDefault().getLanguage());
        assertEquals(LanguageConfirmActivity.class.getName(), next(korean).getComponent().getClassName());

        select.findViewById(R.id.language_select_english).performClick();
        assertTrue(select.findViewById(R.id.language_select_english).isSelected());
        assertFalse(select.findViewById(R.id.language_select_korean).isSelected());
        select.findViewById(R.id.language_select_confirm).performClick();
        assertEquals("2", prefs.getString("Language", null));
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("en", select.getResources().getConfiguration().locale.getLanguage());
        assertEquals(LanguageConfirmActivity.class.getName(), next(select).getComponent().getClassName());
        assertTrue(select.isFinishing());

        confirm = Robolectric.buildActivity(LanguageConfirmActivity.class).setup().get();
        assertTrue(((TextView) confirm.findViewById(R.id.language_confirm_notice)).getText().toString()
                .endsWith(confirm.getString(R.string.language_confirm_notice_english)));
        confirm.findViewById(R.id.language_confirm_continue).performClick();
        assertEquals(CabalLauncherActivity.class.getName(), next(confirm).getComponent().getClassName());
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void privacyLinksOpenCustomTabsAndAgreeingIsStoredBeforeTheLauncher() {
        PrivacyPolicyActivity cancelled = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        cancelled.findViewById(R.id.privacy_policy_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(next(cancelled));
        assertFalse(cancelled.getDatabasePath("agree.db").exists());

        PrivacyPolicyActivity p = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        int[] links = {R.id.privacy_policy_terms_link, R.id.privacy_policy_privacy_link};
        String[] pages = {"agreement.html", "privacy.html"};
        for (int i = 0; i < 2; i++) {
            p.findViewById(links[i]).performClick();
            Intent tab = next(p);
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertEquals(Uri.parse("https://portal.gamepublisher.example/" + pages[i]), tab.getData());
            assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
            assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE,
                    tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1));
        }
        assertFalse(p.isFinishing());

        // no browser on the device: the page opens in the SDK's web view
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        p.findViewById(links[0]).performClick();
        Intent page = next(p);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        p.findViewById(R.id.privacy_policy_agree).performClick();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(p.getDatabasePath("agree.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select idx, agree from AgreeTable", null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals(1, c.getInt(1));
        }
        assertEquals(CabalLauncherActivity.class.getName(), next(p).getComponent().getClassName());
        assertTrue(p.isFinishing());
    }
}
