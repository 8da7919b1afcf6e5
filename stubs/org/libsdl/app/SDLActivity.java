// Stand-in for SDL2's Java layer (org.libsdl.app.SDLActivity, customised by the game) and the native game's
// start: loads the engine stand-in libmain (stubs/engine/main.c), hands the settings to it
// (CabalJNI.applySettings) when the game would start, then makes the native game's calls into the activity
// from the command file named by -Dcabal.commands: one `method arg...` a line, run on the main thread in order.
// Arguments are split on blanks ("quoted" for one with blanks, "" for empty), the last one takes the rest of
// the line (JSON); `delay MS` waits MS of the main looper's clock before the next line; `#` starts a comment.
// The back button goes to the game through BackButtonNotifier ("BackButtonPressed").
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvira.cabal.androidtv.BackButtonNotifier;
import com.dorvira.cabal.androidtv.CabalJNI;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    public static SDLActivity mSingleton;
    protected static FrameLayout mLayout;
    protected static View mSurface;
    public static boolean mBrokenLibraries;

    private boolean gameStarted = false;
    private BackButtonNotifier backButtonNotifier;

    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        try {
            System.loadLibrary("main");
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "could not load libmain", e);
            mBrokenLibraries = true;
            new AlertDialog.Builder(this)
                    .setTitle("SDL Error")
                    .setMessage("An error occurred while trying to start the application. Please try again and/or reinstall."
                            + System.getProperty("line.separator") + "Error: " + e.getMessage())
                    .setPositiveButton("Exit", (dialog, id) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }
        backButtonNotifier = new BackButtonNotifier(this);
        mLayout = new FrameLayout(this);
        mSurface = new View(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mBrokenLibraries && !gameStarted) {
            gameStarted = true;
            new Handler(Looper.getMainLooper()).post(this::startGame);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSingleton == this) mSingleton = null;
    }

    /** The back button goes to the game (it decides whether to quit), not to the activity. */
    @Override
    public void onBackPressed() {
        if (mBrokenLibraries) {
            super.onBackPressed();
            return;
        }
        backButtonNotifier.notifyBackPressed();
    }

    /** The game's surface takes the screen once the MP SDK opened normally. */
    public void onRegularOpenMPSDK() {
        System.out.println("[SDL] onRegularOpenMPSDK: game surface");
        mSurface.setVisibility(View.VISIBLE);
    }

    /** The UI surface (no game drawing) stays while the MP SDK is not open, so popups can show. */
    public void SetUISurface() {
        System.out.println("[SDL] SetUISurface: UI surface");
        mSurface.setVisibility(View.INVISIBLE);
    }

    private void startGame() {
        CabalJNI.applySettings();
        String file = System.getProperty("cabal.commands");
        if (file == null || file.isEmpty()) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.out.println("[SDL] cannot read command file " + file + ": " + e);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        long delay = 0;
        for (String raw : lines) {
            final String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("delay ")) {
                delay += Long.parseLong(line.substring(6).trim());
                continue;
            }
            handler.postDelayed(() -> runCommand(line), delay);
        }
    }

    private void runCommand(String line) {
        int blank = line.indexOf(' ');
        String name = blank < 0 ? line : line.substring(0, blank);
        String rest = blank < 0 ? "" : line.substring(blank + 1).trim();
        Method method = null;
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(name)) method = m;
        }
        if (method == null) {
            System.out.println("[SDL] no method " + name);
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        List<String> words = split(rest, types.length);
        for (int i = 0; i < types.length; i++) {
            String word = i < words.size() ? words.get(i) : "";
            if (types[i] == int.class) args[i] = Integer.parseInt(word);
            else if (types[i] == boolean.class) args[i] = Boolean.parseBoolean(word);
            else if (types[i] == byte[].class) args[i] = word.getBytes(StandardCharsets.UTF_8);
            else args[i] = word;
        }
        System.out.println("[SDL] game calls " + line);
        try {
            Object result = method.invoke(this, args);
            if (method.getReturnType() != void.class) System.out.println("[SDL] " + name + " returned " + result);
        } catch (InvocationTargetException e) {
            System.out.println("[SDL] " + name + " threw " + e.getCause());
            Log.e(TAG, name, e.getCause());
        } catch (IllegalAccessException e) {
            System.out.println("[SDL] " + name + ": " + e);
        }
    }

    /** Splits off count-1 words (blank-separated, "quoted" or "" for empty); the last takes the rest. */
    private static List<String> split(String rest, int count) {
        List<String> words = new ArrayList<>();
        String s = rest;
        while (words.size() < count - 1 && !s.isEmpty()) {
            int end;
            if (s.startsWith("\"")) {
                end = s.indexOf('"', 1);
                if (end < 0) end = s.length();
                words.add(s.substring(1, end));
                end = Math.min(end + 1, s.length());
            } else {
                end = s.indexOf(' ');
                if (end < 0) end = s.length();
                words.add(s.substring(0, end));
            }
            s = s.substring(end).trim();
        }
        if (count > 0) words.add(s.equals("\"\"") ? "" : s);
        return words;
    }
}
