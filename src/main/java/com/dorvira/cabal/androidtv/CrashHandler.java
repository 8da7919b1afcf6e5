/*
 * Records crash reports as key=value text files in a crash_pending directory under the app's files
 * directory, gathering them from three sources. An uncaught Java exception is written by the
 * default handler, which then passes it on to the handler that was there before. On API 30+,
 * install() also dumps selected historical process exits newer than a timestamp watermark kept in
 * shared preferences. Main-thread stalls reported by AnrWatchdog try a native dump first and fall
 * back to a Java file. Each dump appends a state file read from the sibling crash_live directory,
 * and a start counter in the same preferences is reset once the process has stayed alive for 20
 * seconds.
 */
package com.dorvira.cabal.androidtv;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Only static members; the private constructor keeps the class from being instantiated.
 */
public final class CrashHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Dumps go to filesDir/crash_pending; readStateFile looks for state files in
     * filesDir/crash_live, the pending directory's sibling.
     */
    private static final String PENDING_DIR_NAME = "crash_pending";
    private static final String LIVE_DIR_NAME    = "crash_live";

    // 메인 스레드가 이 시간(ms) 이상 막히면 ANR watchdog이 보고한다.
    private static final int ANR_TIMEOUT_MS = 5000;
    // 세션당 ANR 보고 수와 보고 간 최소 간격 제한.
    private static final int     ANR_MAX_REPORTS_PER_SESSION = 3;
    /**
     * Spacing is measured with SystemClock.uptimeMillis in shouldReportAnr, so time spent in deep
     * sleep does not count toward the 60 seconds.
     */
    private static final long    ANR_MIN_REPORT_SPACING_MS   = 60_000;

    /**
     * Read and set inside the synchronized install(), so a second install() returns before
     * installing the handler again or bumping the boot counter.
     */
    private static volatile boolean installed = false;

    // ANR watchdog state (일회성 시작, 첫 install()).
    private static AnrWatchdog anrWatchdog;
    /**
     * anrReportCount and lastAnrReportUptime are only touched under the CrashHandler.class lock in
     * shouldReportAnr; a lastAnrReportUptime of 0 means no ANR has been reported yet.
     */
    private static int     anrReportCount;
    private static long    lastAnrReportUptime;

    private CrashHandler() {}

    // 소문자 graphics 키워드; logcat 줄 매칭에 사용.
    private static final String[] GFX_KEYWORDS = {
        "adreno", "mali", "opengl", "libegl", "gles", "vulkan", "vk_error",
        "gl_out_of_memory", "gl_invalid", "gralloc", "graphicbuffer", "gpu",
        "shader", "skia", "hwui", "egl"
    };
    /**
     * Cap on distinct normalized graphics lines kept by collectGraphicsLogcat; when it is reached,
     * the earliest inserted line is evicted.
     */
    private static final int GFX_MAX_LINES = 10;

    // KEY_UNCLEAN_STARTS = 연속된 시작 횟수(프로세스가 일정 시간 살아남으면 0으로 리셋);
    // KEY_LAST_EXIT_TS = 마지막으로 처리한 ApplicationExitInfo timestamp(ms).
    private static final String PREFS_NAME         = "cabal_crash";
    private static final String KEY_UNCLEAN_STARTS = "unclean_starts";
    private static final String KEY_LAST_EXIT_TS   = "last_exit_ts";
    /**
     * If the process dies before this delay passes, the incremented start count is never reset, so
     * consecutive short-lived starts add up.
     */
    private static final long   BOOTLOOP_RESET_DELAY_MS = 20_000;

    /**
     * Setup order: create the pending directory, chain the uncaught handler, bump the start
     * counter, dump earlier exits, then start the watchdog. Each later step is wrapped so a
     * failure cannot stop install() from returning.
     */
    public static synchronized void install(Context ctx) {
        if (installed) return;
        installed = true;

        // A null ctx leaves filesDir and pendingDir null, so every dump writer returns without
        // writing and bumpBootCounter returns 0, but the uncaught handler is still installed.
        final Context applicationCtx = ctx == null ? null : ctx.getApplicationContext();
        final File filesDir = applicationCtx == null ? null : applicationCtx.getFilesDir();
        final File pendingDir = filesDir == null
            ? null
            : new File(filesDir, PENDING_DIR_NAME);
        if (pendingDir != null && !pendingDir.exists()) {
            pendingDir.mkdirs();
        }

        // Captured before it is replaced so the crash can be handed on afterwards; without this
        // the platform's normal crash handling would be skipped.
        final Thread.UncaughtExceptionHandler previous =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // The dump is written before the previous handler runs, because that handler
                    // may end the process.
                    writeDumpSafe(pendingDir, t, e);
                } catch (Throwable ignored) {
                }
                if (previous != null) {
                    try {
                        previous.uncaughtException(t, e);
                    } catch (Throwable ignored) {
                    }
                } else {
                    // With no handler to chain to, the process kills itself so the crashed thread
                    // does not leave it half alive; exit status 10 is only reached if killProcess
                    // returns.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });

        // Bumped before reportPreviousExits so the exit dumps carry this start's count; for
        // example, two starts that each died within 20 seconds make this third start record
        // bootloop=3.
        int currentBootloopCount = bumpBootCounter(applicationCtx);
        try {
            reportPreviousExits(applicationCtx, pendingDir, currentBootloopCount);
        } catch (Throwable ignored) {
        }

        try {
            startAnrWatchdog(pendingDir);
        } catch (Throwable ignored) {
        }

        Log.i(TAG, "installed (boot=" + currentBootloopCount + ")");
    }

    /**
     * 이전 exit 하나를 pending 디렉터리에 dump 파일로 기록한다.
     * stateText는 crash_live의 상태 파일 내용.
     */
    private static void writeExitDump(File pendingDir, ApplicationExitInfo ai,
                                     String stateText, int bootloopCount) {
        // Called only from collectExitInfo30, once per exit that passed its filters. The file name
        // uses the exit time in seconds, the dead pid, a 0 thread id and a random tag; for
        // example, exitTs 5000123 and pid 4321 give 5000_4321_0_exit_ followed by 8 hex characters
        // and .crash.
        if (pendingDir == null) return;
        if (!pendingDir.exists()) {
            if (!pendingDir.mkdirs()) return;
        }
        // The reason appears twice: as a readable name in the signal field and as the raw integer
        // in si_code and exit_reason, because signo has no meaning for these records.
        int exitReason = ai.getReason();
        int dyingPid   = ai.getPid();
        long exitTs    = ai.getTimestamp();
        String suffix  = "exit_" + UUID.randomUUID().toString().substring(0, 8);
        String name    = (exitTs / 1000) + "_" + dyingPid + "_0_" + suffix + ".crash";
        File outFile = new File(pendingDir, name);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            StringBuilder sb = new StringBuilder(4096);
            sb.append("logtype=WCLOG_CM_RPT\n");
            sb.append("signal=ExitReason:").append(reasonName(exitReason)).append('\n');
            sb.append("signo=0\n");
            sb.append("si_code=").append(exitReason).append('\n');
            sb.append("fault_addr=0x0\n");
            sb.append("tid=0\n");
            sb.append("pid=").append(dyingPid).append('\n');
            sb.append("tname=").append(sanitize(ai.getProcessName())).append('\n');
            sb.append("exit_reason=").append(exitReason).append('\n');
            sb.append("exit_status=").append(ai.getStatus()).append('\n');
            sb.append("exit_importance=").append(ai.getImportance()).append('\n');
            sb.append("exit_desc=").append(sanitize(ai.getDescription())).append('\n');
            sb.append("exit_ts=").append(exitTs).append('\n');
            // exit_ts keeps the milliseconds, while crash_ts is in seconds to match the Java and
            // ANR dumps; for example, 5000123 ms becomes 5000.
            sb.append("crash_ts=").append(exitTs / 1000).append('\n');
            sb.append("bootloop=").append(bootloopCount).append('\n');
            sb.append("abi=").append(sanitize(android.os.Build.CPU_ABI)).append('\n');
            sb.append("build=exitinfo\n");
            sb.append("os_api=").append(android.os.Build.VERSION.SDK_INT).append('\n');
            sb.append("os_release=")
              .append(sanitize(android.os.Build.VERSION.RELEASE))
              .append('\n');
            sb.append("device_model=")
              .append(sanitize(android.os.Build.MODEL))
              .append('\n');

            // ANR / native crash는 trace stream 앞부분을 함께 기록.
            if (exitReason == ApplicationExitInfo.REASON_ANR
                    || exitReason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                // readExitTrace returns an empty string when the system kept no trace, so
                // java_stack is left out in that case.
                String trace = readExitTrace(ai);
                if (trace != null && !trace.isEmpty()) {
                    sb.append("java_stack=").append(sanitize(trace)).append('\n');
                }
            }

            // The state text is appended without sanitize so its own key=value lines become lines
            // of the report; the trailing newline check keeps the file newline-terminated.
            if (stateText != null && !stateText.isEmpty()) {
                sb.append(stateText);
                if (stateText.charAt(stateText.length() - 1) != '\n') {
                    sb.append('\n');
                }
            }
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
            // The data is forced to storage before close, so the file is complete even if the
            // process is killed soon after.
            fos.getFD().sync();
        } catch (Throwable t) {
            // 실패는 무시 — 다른 exit는 계속 기록된다.
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Maps exit reasons to short labels for the signal field; any value not listed becomes Reason
     * followed by the number, for example 99 gives Reason99.
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_SIGNALED:                   return "Signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY:                 return "LowMemory";
            case ApplicationExitInfo.REASON_CRASH:                      return "Crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:               return "CrashNative";
            case ApplicationExitInfo.REASON_ANR:                        return "Anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:     return "InitFailure";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:   return "ExcessiveResource";
            case ApplicationExitInfo.REASON_USER_REQUESTED:             return "UserRequested";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:            return "DependencyDied";
            default:                                                    return "Reason" + reason;
        }
    }

    /**
     * Accepts only ANR, signaled, low memory, initialization failure, excessive resource use and
     * dependency death; Java crashes, user requests and any other reason are filtered out in
     * collectExitInfo30.
     */
    private static boolean shouldReportReason(int reason) {
        return reason == ApplicationExitInfo.REASON_ANR
            || reason == ApplicationExitInfo.REASON_SIGNALED
            || reason == ApplicationExitInfo.REASON_LOW_MEMORY
            || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
            || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
            || reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED;
    }

    /**
     * Lower importance values mean the process mattered more to the user. For example, a
     * foreground exit at 100 passes the PERCEPTIBLE limit of 230, and a cached one at 400 is
     * dropped.
     */
    private static boolean shouldReportImportance(ApplicationExitInfo ai) {
        int reason = ai.getReason();
        // DEPENDENCY_DIED와 INITIALIZATION_FAILURE는 importance와 관계없이 보고.
        if (reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED
                || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
            return true;
        }
        // 나머지는 PERCEPTIBLE 이상 importance일 때만 보고.
        return ai.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
    }

    // ApplicationExitInfo trace stream을 줄 단위로 읽어 약 4000자까지 이어 붙인다.
    private static String readExitTrace(ApplicationExitInfo ai) {
        // Lines are joined with " <<< " so the whole trace fits on one report line. The length
        // check runs after each line is read, so the result can go past 4000 characters by one
        // line; a null stream or any read error gives an empty string.
        InputStream is = null;
        try {
            is = ai.getTraceInputStream();
            if (is == null) return "";
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder(4096);
            String line;
            while ((line = r.readLine()) != null && sb.length() < 4000) {
                sb.append(line).append(" <<< ");
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        } finally {
            try { if (is != null) is.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the incremented consecutive-start count, for example 2 stored becomes 3 returned. A
     * null ctx gives 0, and an error before the increment also gives 0.
     */
    private static int bumpBootCounter(Context ctx) {
        if (ctx == null) return 0;
        int next = 0;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int prev = sp.getInt(KEY_UNCLEAN_STARTS, 0);
            next = prev + 1;
            // apply() writes asynchronously, so a crash right after install may happen before the
            // new count reaches disk.
            sp.edit().putInt(KEY_UNCLEAN_STARTS, next).apply();

            // 프로세스가 BOOTLOOP_RESET_DELAY_MS 동안 살아남으면 카운터를 0으로 되돌린다.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                // Runs on the main looper after 20 seconds, so the reset also waits for the main
                // thread to be free; a main thread blocked for that long delays it.
                @Override
                public void run() {
                    try {
                        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .edit()
                            .putInt(KEY_UNCLEAN_STARTS, 0)
                            .apply();
                    } catch (Throwable ignored) {
                    }
                }
            }, BOOTLOOP_RESET_DELAY_MS);
        } catch (Throwable t) {
        }
        return next;
    }

    /**
     * Reads up to 10 recent exit records for this app (null package, pid 0 for all pids) and dumps
     * those that are newer than the watermark and pass both filters.
     */
    private static void collectExitInfo30(Context ctx, File pendingDir, int bootloopCount) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return;
        List<ApplicationExitInfo> list;
        try {
            // Any failure of the system call ends collection without moving the watermark.
            list = am.getHistoricalProcessExitReasons(null, 0, 10);
        } catch (Throwable t) {
            return;
        }
        if (list == null || list.isEmpty()) return;

        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // On the first run there is no watermark, so no exit is dumped and only the newest
        // timestamp is stored; earlier history is never reported.
        boolean hasWatermark = sp.contains(KEY_LAST_EXIT_TS);
        long watermark = sp.getLong(KEY_LAST_EXIT_TS, 0L);
        long maxTs = watermark;

        // stateText는 crash_live의 last_state.txt에서 읽는다.
        String stateText = readStateFile(pendingDir, "last_state.txt");

        // Example: with watermark 1000 and records at 900, 1500 and 2000, only 1500 and 2000 are
        // checked against the filters, and the watermark becomes 2000.
        for (ApplicationExitInfo ai : list) {
            long ts = ai.getTimestamp();
            // maxTs is raised before the filters so records that are skipped still move the
            // watermark, and they are not looked at again on the next start.
            if (ts > maxTs) maxTs = ts;
            if (!hasWatermark || ts <= watermark) continue;  // 마지막 처리 이후의 exit만.
            if (!shouldReportReason(ai.getReason())) continue;
            if (!shouldReportImportance(ai)) continue;
            writeExitDump(pendingDir, ai, stateText, bootloopCount);
        }

        // Stored even when nothing was dumped, so the first run and runs with only filtered exits
        // still advance the watermark.
        sp.edit().putLong(KEY_LAST_EXIT_TS, maxTs).apply();
    }

    private static void reportPreviousExits(Context ctx, File pendingDir, int bootloopCount) {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30, so older
        // devices return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;  // exit 이력은 API 30+
        if (ctx == null || pendingDir == null) return;
        collectExitInfo30(ctx, pendingDir, bootloopCount);
    }

    /**
     * Claims a report slot under the lock. For example, reports at uptime 10 s and 75 s are
     * allowed, one at 40 s is refused because only 30 s have passed, and after three reports every
     * later one is refused for the rest of the process.
     */
    private static boolean shouldReportAnr() {
        long now = android.os.SystemClock.uptimeMillis();
        synchronized (CrashHandler.class) {
            if (anrReportCount >= ANR_MAX_REPORTS_PER_SESSION) return false;
            if (lastAnrReportUptime != 0 && now - lastAnrReportUptime < ANR_MIN_REPORT_SPACING_MS) {
                return false;
            }
            anrReportCount++;
            lastAnrReportUptime = now;
            return true;
        }
    }

    /**
     * Only the first call creates the watchdog; a repeat returns inside the lock before start(),
     * so start() is called once.
     */
    private static void startAnrWatchdog(final File pendingDir) {
        synchronized (CrashHandler.class) {
            if (anrWatchdog != null) return;
            anrWatchdog = new AnrWatchdog(ANR_TIMEOUT_MS, new AnrWatchdog.AnrListener() {
                @Override
                public void reportAnr(String mainStack, long blocked) {
                    if (!shouldReportAnr()) return;
                    boolean dumped = false;
                    try {
                        // A blocked time above Integer.MAX_VALUE is clamped so the int cast cannot
                        // wrap to a negative value.
                        dumped = nativeRequestAnrDump2((int) Math.min(blocked, Integer.MAX_VALUE), mainStack);
                    } catch (Throwable ignored) {
                    }
                    // native dump가 처리하지 않으면 Java 쪽에서 파일로 기록.
                    if (!dumped) writeAnrDump(pendingDir, mainStack, blocked);
                }
            });
        }
        // Called outside the lock, after anrWatchdog has been assigned.
        anrWatchdog.start();
    }

    /**
     * A false result, or an exception such as UnsatisfiedLinkError when the native library is not
     * loaded, makes the listener write the Java dump instead.
     */
    private static native boolean nativeRequestAnrDump2(int blockedMs, String stack);

    /**
     * Java fallback for a watchdog ANR. The name has a tid of 0 and an anr_ tag, and it reads
     * state.txt from crash_live, unlike exit dumps, which read last_state.txt.
     */
    private static void writeAnrDump(File pendingDir, String mainStack, long blockedMs) {
        if (pendingDir == null || !(pendingDir.exists() || pendingDir.mkdirs())) {
            return;
        }
        // Time is in seconds to match the crash_ts of the other dump kinds.
        long ts = System.currentTimeMillis() / 1000L;
        int pid = android.os.Process.myPid();
        String suffix = "anr_" + UUID.randomUUID().toString().substring(0, 8);
        String name = ts + "_" + pid + "_0_" + suffix + ".crash";
        File outFile = new File(pendingDir, name);
        String statePack = readStateFile(pendingDir, "state.txt");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            StringBuilder sb = new StringBuilder(4096);
            sb.append("logtype=WCLOG_CM_RPT\n");
            sb.append("signal=ANR_Watchdog\n");
            sb.append("signo=0\n");
            sb.append("si_code=0\n");
            sb.append("fault_addr=0x0\n");
            // The pid is written as tid and main_tid because the main thread's kernel thread id
            // equals the process id.
            sb.append("tid=").append(pid).append('\n');
            sb.append("main_tid=").append(pid).append('\n');
            sb.append("tname=Main\n");
            sb.append("pid=").append(pid).append('\n');
            sb.append("crash_ts=").append(ts).append('\n');
            sb.append("blocked_ms=").append(blockedMs).append('\n');
            sb.append("abi=").append(sanitize(android.os.Build.CPU_ABI)).append('\n');
            sb.append("build=anr\n");
            sb.append("os_api=").append(android.os.Build.VERSION.SDK_INT).append('\n');
            sb.append("os_release=")
              .append(sanitize(android.os.Build.VERSION.RELEASE))
              .append('\n');
            sb.append("device_model=")
              .append(sanitize(android.os.Build.MODEL))
              .append('\n');
            if (mainStack != null && !mainStack.isEmpty()) {
                sb.append("java_stack=").append(sanitize(mainStack)).append('\n');
            }
            if (statePack != null && !statePack.isEmpty()) {
                sb.append(statePack);
                if (statePack.charAt(statePack.length() - 1) != '\n') {
                    sb.append('\n');
                }
            }
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
            fos.getFD().sync();
        } catch (Throwable ignored) {
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs on the crashing thread. The name is seconds_pid_tid_tag.crash, where tid is
     * Thread.getId(), the Java thread id rather than the kernel one, or 0 when the thread is null.
     */
    private static void writeDumpSafe(File pendingDir, Thread t, Throwable e) {
        if (pendingDir == null) {
            return;
        }
        if (!pendingDir.exists()) {
            if (!pendingDir.mkdirs()) return;
        }

        long ts = System.currentTimeMillis() / 1000L;
        int pid = android.os.Process.myPid();
        int tid = t != null ? (int) t.getId() : 0;
        // The random 8-character tag keeps two crashes in the same second and thread from
        // overwriting each other.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String name = ts + "_" + pid + "_" + tid + "_" + suffix + ".crash";
        File outFile = new File(pendingDir, name);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            StringBuilder sb = new StringBuilder(4096);
            sb.append("logtype=WCLOG_CM_RPT\n");
            sb.append("signal=JavaUncaught\n");
            sb.append("signo=0\n");
            sb.append("si_code=0\n");
            sb.append("fault_addr=0x0\n");
            sb.append("crash_ts=").append(ts).append('\n');
            sb.append("tid=").append(tid).append('\n');
            sb.append("pid=").append(pid).append('\n');
            if (t != null) {
                sb.append("tname=").append(sanitize(t.getName())).append('\n');
            }
            sb.append("abi=").append(sanitize(android.os.Build.CPU_ABI)).append('\n');
            sb.append("build=java\n");
            sb.append("os_api=").append(android.os.Build.VERSION.SDK_INT).append('\n');
            sb.append("os_release=")
              .append(sanitize(android.os.Build.VERSION.RELEASE))
              .append('\n');
            sb.append("device_model=")
              .append(sanitize(android.os.Build.MODEL))
              .append('\n');
            if (e != null) {
                sb.append("exception=")
                  .append(sanitize(summarizeThrowable(e)))
                  .append('\n');
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String stack = sw.toString();
                // The stack is cut to 4000 characters before sanitize, and sanitize keeps the
                // length the same, so the java_stack value stays within that size.
                if (stack.length() > 4000) {
                    stack = stack.substring(0, 4000);
                }
                sb.append("java_stack=").append(sanitize(stack)).append('\n');
            }

            // logcat의 graphics 관련 줄 요약.
            String gfxLog = collectGraphicsLogcat();
            // collectGraphicsLogcat starts a logcat process and reads its whole output, so this
            // step adds time to the crash path; it gives an empty string on failure and the field
            // is then left out.
            if (gfxLog != null && !gfxLog.isEmpty()) {
                sb.append("gfxlog=").append(sanitize(gfxLog)).append('\n');
            }

            // crash_live/state.txt의 상태 값을 그대로 덧붙인다.
            String statePack = readStateFile(pendingDir, "state.txt");
            // state.txt is read at crash time, so the report holds whatever values were last
            // written to crash_live.
            if (statePack != null && !statePack.isEmpty()) {
                sb.append(statePack);
                if (statePack.charAt(statePack.length() - 1) != '\n') {
                    sb.append('\n');
                }
            }

            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
            fos.getFD().sync();
        } catch (Throwable ignored) {
            // Nothing sensible to do inside a crash path.
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * logcat -d 출력에서 graphics 관련 줄을 모아 숫자를 '#'로 바꾼 키로 중복을 세고,
     * 최대 GFX_MAX_LINES개 항목을 " || "로 이어 반환한다. 실패 시 빈 문자열.
     */
    private static String collectGraphicsLogcat() {
        // Reads logcat lines of warning level and above and keeps those that look graphics
        // related. Digits are replaced by # to group repeats, so "E GPU: fault 12" and "E GPU:
        // fault 345" share a key and come out as "2x E GPU: fault 12", keeping the first line
        // seen.
        Process p = null;
        BufferedReader r = null;
        try {
            p = new ProcessBuilder(new String[]{
                "logcat", "-d", "-v", "threadtime", "*:W"
            }).redirectErrorStream(false).start();
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            java.util.LinkedHashMap<String, int[]> agg = new java.util.LinkedHashMap<String, int[]>();
            java.util.LinkedHashMap<String, String> samples = new java.util.LinkedHashMap<String, String>();
            String line;
            while ((line = r.readLine()) != null) {
                if (!looksGraphics(line)) continue;
                line = line.trim();
                line = stripThreadtimePrefix(line);
                // The timestamp prefix is removed before this replacement, otherwise each line's
                // time and thread ids would still be folded into its key.
                String key = line.replaceAll("[0-9]+", "#");
                int[] cnt = agg.get(key);
                if (cnt != null) {
                    cnt[0]++;
                    continue;
                }
                // The maps keep insertion order and a repeated key does not move, so the 11th new
                // key evicts the first key inserted even if it had many hits.
                if (agg.size() >= GFX_MAX_LINES) {
                    String oldest = agg.keySet().iterator().next();
                    agg.remove(oldest);
                    samples.remove(oldest);
                }
                agg.put(key, new int[] { 1 });
                samples.put(key, line);
            }
            StringBuilder sb = new StringBuilder(512);
            for (java.util.Map.Entry<String, String> e : samples.entrySet()) {
                if (sb.length() > 0) sb.append(" || ");
                // A key seen once is written with no count, and any other key gets an "Nx "
                // prefix.
                int n = agg.get(e.getKey())[0];
                if (n > 1) sb.append(n).append("x ");
                sb.append(e.getValue());
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            try { if (r != null) r.close(); } catch (Throwable ignored) {}
            try { if (p != null) p.destroy(); } catch (Throwable ignored) {}
        }
    }

    private static boolean looksGraphics(String line) {
        // Matching is on lowercase substrings, so short keywords such as egl or gpu also match
        // inside longer words.
        String lower = line.toLowerCase(Locale.US);
        // 이 문구가 든 줄은 제외.
        if (lower.contains("property name length")) return false;
        for (String kw : GFX_KEYWORDS) {
            if (lower.contains(kw)) return true;
        }
        return false;
    }

    /**
     * threadtime 포맷 줄 앞의 공백으로 구분된 4개 토큰(날짜, 시각, pid, tid)을 떼어낸다.
     * 토큰이 모자라면 입력을 그대로 반환한다.
     */
    private static String stripThreadtimePrefix(String raw) {
        // Example: "A B 1234 5678 W Tag: msg" becomes "W Tag: msg". Runs of spaces between tokens
        // are skipped, and a line with fewer than four tokens, or nothing after the fourth, is
        // returned unchanged.
        int len = raw.length();
        int i = 0;
        for (int tok = 0; tok < 4; tok++) {
            while (i < len && raw.charAt(i) == ' ') i++;
            if (i >= len) return raw;
            while (i < len && raw.charAt(i) != ' ') i++;
        }
        while (i < len && raw.charAt(i) == ' ') i++;
        return i < len ? raw.substring(i) : raw;
    }

    /**
     * 예외 클래스명과 메시지(200자까지), 직접 원인의 클래스명과 메시지(150자까지)를 한 줄로 요약한다.
     */
    private static String summarizeThrowable(Throwable e) {
        // Example: an IllegalStateException "bad" caused by an IOException "eof" gives
        // "java.lang.IllegalStateException: bad caused_by java.io.IOException: eof". A null or
        // empty message leaves out the ": " part.
        StringBuilder sb = new StringBuilder(256);
        sb.append(e.getClass().getName());
        String msg = e.getMessage();
        if (msg != null && !msg.isEmpty()) {
            if (msg.length() > 200) {
                msg = msg.substring(0, 200);
            }
            sb.append(": ").append(msg);
        }
        // 직접 원인 한 단계만 포함.
        Throwable cause = e.getCause();
        // The check against e skips a cause that points to the exception itself.
        if (cause != null && cause != e) {
            sb.append(" caused_by ").append(cause.getClass().getName());
            String cmsg = cause.getMessage();
            if (cmsg != null && !cmsg.isEmpty()) {
                if (cmsg.length() > 150) {
                    cmsg = cmsg.substring(0, 150);
                }
                sb.append(": ").append(cmsg);
            }
        }
        return sb.toString();
    }

    /**
     * pendingDir와 같은 상위 디렉터리의 crash_live 폴더에서 상태 파일(최대 4096바이트)을 읽는다.
     * 없거나 읽지 못하면 빈 문자열.
     */
    private static String readStateFile(File pendingDir, String name) {
        // Reads filesDir/crash_live/name with a given pendingDir. An empty, missing or
        // over-4096-byte file, or any read error, gives an empty string.
        if (pendingDir == null) return "";
        FileInputStream fis = null;
        try {
            File parent = pendingDir.getParentFile();
            if (parent == null) return "";
            File liveDir = new File(parent, LIVE_DIR_NAME);
            File f = new File(liveDir, name);
            if (!f.exists() || f.length() <= 0 || f.length() > 4096) return "";
            fis = new FileInputStream(f);
            // The size limit above makes this int cast safe and keeps the buffer small on the
            // crash path.
            byte[] buf = new byte[(int) f.length()];
            int off = 0, n;
            // Reads until the buffer is full or end of file, so a file that shrank after the
            // length check is decoded only as far as it was read.
            while (off < buf.length && (n = fis.read(buf, off, buf.length - off)) > 0) {
                off += n;
            }
            return new String(buf, 0, off, "UTF-8");
        } catch (Throwable t) {
            return "";
        } finally {
            try { if (fis != null) fis.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * 값이 key=value 한 줄에 들어가도록 CR, LF, '='를 공백으로 바꾼다.
     */
    private static String sanitize(String value) {
        // Example: "a=b\nc" becomes "a b c". Each character is replaced one for one, so the length
        // stays the same; null gives an empty string.
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\n' || c == '\r' || c == '=') {
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
