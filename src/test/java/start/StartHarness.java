package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.alsavik.framework.core.PlatformInitProvider;
import com.alsavik.framework.message.firebase.EgFirebaseMessagingService;
import com.android.billingclient.api.BillingClient;
import com.dorvira.cabal.androidtv.CabalActivity;
import com.dorvira.cabal.androidtv.R;
import com.dorvira.cabal.androidtv.SplashActivity;
import com.dorvira.spicedownloader.PatchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import testsupport.AppTestRunner;

/**
 * The README start: runs the app in its host (Robolectric) and does the host's part and no more: grants the
 * manifest's install-time permissions, plays the raw media (3 s each), sets up the app's content provider and the
 * PatchService binding as a device does, delivers an FCM token, fills the Play Store stand-in's catalogue (p1),
 * launches SplashActivity and keeps the main looper and clock going (about real time), starts the activities the
 * app starts, gives results back to their callers, and answers the start as a user does (confirms the patch popup,
 * closes the banner, agrees to the terms). It prints each change of the screen (visible texts, [buttons], dialogs,
 * popups, toasts); the engine stand-in prints each native call. Ends when the game's command file
 * (-Dcabal.commands) is done and the output is quiet, when the app ends, or after 20 s of silence.
 * Settings: -Dcabal.commands=FILE, -Dpatch.dir, -Dplatform.state (regular/maintenance/force-update) and the other
 * stand-in settings, -Dstart.logcat=true (also print the app's log), -Dstart.timeout=SECONDS (300). Run:
 * mvn -B -q test -Dtest=StartHarness -Dsurefire.failIfNoSpecifiedTests=false -Dcabal.commands=example/commands.txt
 */
@RunWith(AppTestRunner.class)
public class StartHarness {
    private static final int MEDIA_MS = 3000, STEP_MS = 50;
    private static volatile long lastOutput = System.currentTimeMillis();
    private static volatile boolean printingScreen;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new IdentityHashMap<>();
    private final Map<View, Long> videos = new IdentityHashMap<>();
    private final Map<Object, Boolean> clicked = new IdentityHashMap<>(), stopped = new IdentityHashMap<>();
    private String lastScreen = "";
    private int toasts;

    @Test
    public void start() throws Exception {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new FilterOutputStream(out) {
            @Override public void write(byte[] b, int off, int len) throws IOException {
                if (!printingScreen) lastOutput = System.currentTimeMillis();
                out.write(b, off, len);
            }
        }, true));
        if (Boolean.getBoolean("start.logcat")) org.robolectric.shadows.ShadowLog.stream = out;
        try {
            run();
        } finally {
            System.setOut(out);
        }
    }

    private void run() throws Exception {
        String commands = System.getProperty("cabal.commands");
        long commandsMs = commands == null ? 0 : Files.readAllLines(Paths.get(commands)).stream().map(String::trim)
                .filter(l -> l.startsWith("delay ")).mapToLong(l -> Long.parseLong(l.substring(6).trim())).sum();
        host("platform state " + System.getProperty("platform.state", "regular") + ", patch folder "
                + System.getProperty("patch.dir", "stubs/server/patches") + ", commands " + commands);
        // what the device gives
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Robolectric.setupContentProvider(PlatformInitProvider.class);
        PatchService patch = Robolectric.setupService(PatchService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PatchService.class),
                patch.onBind(new Intent(app, PatchService.class)));
        host("FCM delivers a token");
        Robolectric.buildService(EgFirebaseMessagingService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-start")).create()
                .startCommand(0, 1);
        BillingClient.addProduct("p1", "Alz pack", 1_200_000_000L, "KRW");

        host("launching SplashActivity");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        stack.add(Robolectric.buildActivity(SplashActivity.class, launch).setup());

        long wallStart = System.currentTimeMillis(), timeout = Long.getLong("start.timeout", 300) * 1000;
        long gameStart = -1;
        lastOutput = wallStart;
        while (true) {
            Thread.sleep(STEP_MS);
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            for (int i = 0; i < 500 && !main.isIdle(); i++) { // one task at a time, to show each change
                main.runOneTask();
                screen(top());
            }
            main.idleFor(Duration.ofMillis(STEP_MS));
            if (!activities()) { host("the app has ended"); break; }
            Activity top = top();
            if (gameStart < 0 && top instanceof CabalActivity) gameStart = SystemClock.uptimeMillis();
            playVideos(top.getWindow().getDecorView());
            screen(top);
            long now = System.currentTimeMillis(), quiet = now - lastOutput;
            if (gameStart >= 0 && SystemClock.uptimeMillis() - gameStart > commandsMs && quiet > 3000) {
                host("game commands done"); break;
            }
            if (quiet > 20_000) { host("nothing more happens"); break; }
            if (now - wallStart > timeout) { host("timed out"); break; }
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Starts what the app started and ends what finished, as Android's activity manager does. */
    @SuppressWarnings("unchecked")
    private boolean activities() throws Exception {
        ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
        ShadowActivity.IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
        if (started != null) {
            Intent intent = started.intent;
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (intent.getComponent() == null && (target == null || target.activityInfo == null)) {
                host("no activity here for " + intent);
            } else {
                String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                        : target.activityInfo.name;
                host("starting " + name.substring(name.lastIndexOf('.') + 1)
                        + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
                caller.pause();
                ActivityController<? extends Activity> next =
                        Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup();
                stack.add(next);
                if (started.requestCode >= 0) requests.put(next.get(), started);
                if (caller.get().isFinishing()) {
                    caller.stop().destroy();
                    stack.remove(caller);
                } else if (!next.get().getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent})
                        .getBoolean(0, false)) {
                    stopped.put(caller.stop().get(), true);
                }
            }
            return true;
        }
        if (!caller.get().isFinishing()) return true;
        Activity done = caller.pause().get();
        stack.remove(caller);
        if (stack.isEmpty()) return false;
        ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
        if (stopped.remove(back.get()) != null) back.restart();
        ShadowActivity.IntentForResult request = requests.remove(done);
        if (request != null) {
            ShadowActivity shadow = shadowOf(done);
            host("result " + shadow.getResultCode() + " of " + done.getClass().getSimpleName() + " to "
                    + back.get().getClass().getSimpleName());
            shadowOf(back.get()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        back.resume();
        caller.stop().destroy();
        return true;
    }

    /** The device's media playback: a video set on a shown VideoView gets prepared, plays, then completes. */
    private void playVideos(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) view);
            long now = SystemClock.uptimeMillis();
            if (video.getVideoURIString() != null && !videos.containsKey(view)) {
                videos.put(view, 0L);
                if (video.getOnPreparedListener() != null) video.getOnPreparedListener().onPrepared(null);
            }
            if (video.getCurrentVideoState() == ShadowVideoView.START && videos.get(view) == 0L) {
                videos.put(view, now);
            } else if (videos.containsKey(view) && videos.get(view) > 0 && now - videos.get(view) >= MEDIA_MS) {
                videos.put(view, -1L);
                if (video.getOnCompletionListener() != null) video.getOnCompletionListener().onCompletion(null);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) playVideos(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Prints the windows shown (the top activity, then dialogs and popups) when their texts change. */
    private void screen(Activity top) {
        Map<View, Activity> decors = new IdentityHashMap<>();
        for (ActivityController<? extends Activity> c : stack) decors.put(c.get().getWindow().getDecorView(), c.get());
        StringBuilder shown = new StringBuilder();
        List<View> answers = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root == null || !root.isAttachedToWindow() || root.getVisibility() != View.VISIBLE) continue;
            Activity owner = decors.get(root);
            if (owner != null && owner != top) continue;
            String kind = owner != null ? "screen " + owner.getClass().getSimpleName()
                    : root.getClass().getSimpleName().contains("Popup") ? "popup" : "dialog";
            StringBuilder texts = new StringBuilder();
            collect(root, texts);
            shown.append("  [").append(kind).append("]").append(texts).append('\n');
            if (owner == null) answers.add(root);
        }
        int count = ShadowToast.shownToastCount();
        if (count > toasts) shown.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = count;
        if (!shown.toString().equals(lastScreen)) {
            lastScreen = shown.toString().replaceAll("  \\[toast].*\n", "");
            printingScreen = true;
            System.out.print(String.format("---- screen at %.1f s%n", SystemClock.uptimeMillis() / 1000.0) + shown);
            printingScreen = false;
        }
        for (View root : answers) answer(root);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim().replaceAll("\\s+", " ");
            if (!text.isEmpty()) texts.append(view instanceof Button ? " [" + text + "]" : " \"" + text + "\"");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** The user's answers on the way in: confirm the patch download, close the banner, agree to the terms. */
    private void answer(View root) {
        View button = root.findViewById(R.id.patch_popup_confirm);
        if (button == null) button = root.findViewById(R.id.eg_banner_close);
        if (button == null && root.findViewById(R.id.eg_contract_message) != null) {
            button = root.findViewById(android.R.id.button1);
        }
        if (button == null || !button.isShown() || clicked.put(button, true) != null) return;
        user("clicks " + (button instanceof TextView ? "[" + ((TextView) button).getText() + "]" : "button"));
        shadowOf(button).checkedPerformClick();
    }

    private static void host(String line) {
        System.out.println("[host] " + line);
    }

    private static void user(String line) {
        System.out.println("[user] " + line);
    }
}
