package com.dorvira.cabal.androidtv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestRunner;

/**
 * The crash handler the application start installs. It is installed once a process, so one test holds its cases:
 * a main-thread stall filed by the ANR watchdog, the boot-loop counter, an uncaught exception filed and handed on.
 */
@RunWith(AppTestRunner.class)
public class CrashHandlerTest {

    private static Map<String, String> fields(File f) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            assertTrue("not key=value: " + line, eq > 0);
            assertNull("repeated key " + line, m.put(line.substring(0, eq), line.substring(eq + 1)));
        }
        return m;
    }

    @Test
    public void stallsAndUncaughtExceptionsAreFiledInCrashPending() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pending = new File(app.getFilesDir(), "crash_pending");
        File live = new File(app.getFilesDir(), "crash_live");
        assertTrue(pending.isDirectory());
        assertTrue(live.mkdirs());
        Files.write(new File(live, "state.txt").toPath(), "scene=field\nmap=3".getBytes(StandardCharsets.UTF_8));

        // the main thread (this test's) has not run its queue since the start: after 5 s the watchdog files an ANR
        long end = System.nanoTime() + Duration.ofSeconds(25).toNanos();
        File[] anr;
        while ((anr = pending.listFiles((d, n) -> n.contains("_anr_"))).length == 0 && System.nanoTime() < end) {
            Thread.sleep(100);
        }
        assertEquals(1, anr.length);
        assertTrue(anr[0].getName().matches("\\d+_" + Process.myPid() + "_0_anr_[0-9a-f]{8}\\.crash"));
        Map<String, String> a = fields(anr[0]);
        assertEquals("WCLOG_CM_RPT", a.get("logtype"));
        assertEquals("ANR_Watchdog", a.get("signal"));
        assertTrue(Long.parseLong(a.get("blocked_ms")) >= 5000);
        assertTrue(a.get("java_stack"), a.get("java_stack").contains("CrashHandlerTest.stallsAndUncaught"));
        assertEquals("field", a.get("scene"));
        assertEquals("3", a.get("map"));

        // boot-loop counter: one unclean start counted, cleared once the process has lived 20 s
        SharedPreferences sp = app.getSharedPreferences("cabal_crash", 0);
        assertEquals(1, sp.getInt("unclean_starts", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19_999));
        assertEquals(1, sp.getInt("unclean_starts", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, sp.getInt("unclean_starts", -1));

        // uncaught exception: one key=value line a field, then the previous handler (the runner's prints it)
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler.getClass().getName().startsWith(CrashHandler.class.getName()));
        IllegalStateException boom = new IllegalStateException("bad=state\nnext", new IOException("disk full"));
        StackTraceElement[] deep = new StackTraceElement[400];
        for (int i = 0; i < deep.length; i++) deep[i] = new StackTraceElement("game.Loop", "step", "Loop.java", i);
        boom.setStackTrace(deep);
        Thread render = new Thread("render=1");
        long before = System.currentTimeMillis() / 1000;
        PrintStream err = System.err;
        ByteArrayOutputStream handedOn = new ByteArrayOutputStream();
        System.setErr(new PrintStream(handedOn, true));
        try {
            handler.uncaughtException(render, boom);
        } finally {
            System.setErr(err);
        }
        assertTrue(handedOn.toString().contains("IllegalStateException: bad=state"));

        File[] crashes = pending.listFiles((d, n) -> !n.contains("_anr_"));
        assertEquals(1, crashes.length);
        assertTrue(crashes[0].getName().matches(
                "\\d+_" + Process.myPid() + "_" + render.getId() + "_[0-9a-f]{8}\\.crash"));
        Map<String, String> c = fields(crashes[0]);
        assertEquals("WCLOG_CM_RPT", c.get("logtype"));
        assertEquals("JavaUncaught", c.get("signal"));
        assertEquals("java", c.get("build"));
        assertEquals(String.valueOf(render.getId()), c.get("tid"));
        assertEquals(String.valueOf(Process.myPid()), c.get("pid"));
        assertEquals("render 1", c.get("tname"));
        long ts = Long.parseLong(c.get("crash_ts"));
        assertTrue(ts >= before && ts <= System.currentTimeMillis() / 1000);
        assertEquals("java.lang.IllegalStateException: bad state next caused_by java.io.IOException: disk full",
                c.get("exception"));
        String stack = c.get("java_stack");
        assertEquals(4000, stack.length());
        assertTrue(stack.startsWith("java.lang.IllegalStateException: bad state next"));
        assertEquals("field", c.get("scene"));
        assertEquals("3", c.get("map"));
    }
}
