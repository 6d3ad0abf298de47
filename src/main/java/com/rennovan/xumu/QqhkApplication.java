/*
 * Sets up app-wide crash handling and a per-install device identifier. attachBaseContext installs
 * a default uncaught-exception handler and deletes crash files left from the previous run.
 * onCreate then stores the application context for static use and creates the device id once. On a
 * crash, the handler logs the trace, saves it to preferences, to qqhk_crash.txt in app storage and
 * to the public Download folder, and posts it to a diagnostics endpoint from a separate thread. It
 * then shows a toast and ends the process for a crash loop or a main-thread crash. logUiError
 * records caught errors to logcat and preferences, and on Android 10 and later also to a Download
 * entry.
 */
package com.rennovan.xumu;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Crash Handler 策略: 收到未捕获异常后
 *   1) Log.e 写 logcat / qqhk_crash.txt
 *   2) SharedPrefs 持久化 trace
 *   3) 把 stack 通过 POST 推到后台 /api/diag/crash (5s 超时)
 *   4) Toast 弹窗提示
 *   5) 崩溃风暴防御: 连续 3 次崩溃 < 5 秒 → 直接 killProcess(myPid) + exit(1) 避免进程僵死;
 *      主线程崩溃时 looper 已停, 同样结束进程
 */
public class QqhkApplication extends Application {

    /**
     * This is a ring buffer of the last three crash timestamps, indexed by crashTimesIdx modulo
     * its length; a zero marks a slot not yet filled.
     */
    private static final long[] CRASH_TIMES = new long[3];
    private static int crashTimesIdx = 0;
    private static Context appContext;

    /**
     * Stores now, then counts the stored crashes younger than 5000 ms, and returns true only when
     * all three slots qualify. Example: crashes at 1000, 3000 and 5500 have ages 4500, 2500 and 0,
     * so this is a loop. If the third crash comes at 6500 instead, the age 5500 is not counted and
     * the result is false. The method is synchronized so crashes on different threads update the
     * slots one at a time.
     */
    private static synchronized boolean isCrashLoop(long now) {
        CRASH_TIMES[crashTimesIdx % CRASH_TIMES.length] = now;
        crashTimesIdx++;
        int recent = 0;
        for (long t : CRASH_TIMES) {
            if (t != 0 && now - t < 5000) recent++;
        }
        return recent >= CRASH_TIMES.length;
    }

    /**
     * 提前打开 crash 日志通道 —— attachBaseContext 里完成 context 注入之后
     *   立即安装全局 handler, 这样 onCreate 之前抛出的异常也能捕获到。
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Because the previous run's files are deleted at each start, the crash files only hold
        // crashes from the current process; the last_crash preference is kept.
        setupCrashHandler();
        // 启动后清理残留日志
        clearOldCrashLog();
    }

    /**
     * 清理残留的 crash 日志
     */
    private void clearOldCrashLog() {
        // 清理 Android/data/.../files/qqhk_crash.txt
        try {
            File ext = getExternalFilesDir(null);
            // This falls back the same way writeCrashToFile does, so it looks for the file in the
            // same directory the writer used.
            if (ext == null) ext = getFilesDir();
            File oldFile = new File(ext, "qqhk_crash.txt");
            if (oldFile.exists()) oldFile.delete();
        } catch (Throwable ignored) {}
        // 清理 /sdcard/Download/qqhk_crash.txt
        try {
            // Below Q the copy was written straight to the public Download folder, so that file is
            // deleted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later the Download copy is a MediaStore entry, so every row
                // with this display name is deleted through the content resolver.
                getContentResolver().delete(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    "_display_name=?",
                    new String[]{"qqhk_crash.txt"}
                );
            } else {
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qqhk_crash.txt").delete();
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is set here and not in attachBaseContext, so logUiError does nothing until
        // onCreate has run.
        appContext = this;
        initDeviceId();
    }

    /**
     * 顶层异常捕获:
     *  1) Log.e 落 logcat + qqhk_crash.txt
     *  2) SharedPrefs 持久化
     *  3) POST 到后台 /api/diag/crash (5s 超时)
     *  4) 主线程 Toast 提示
     *  5) 崩溃风暴防御: 连续 3 次崩溃 <5s, 或主线程崩溃 → killProcess 避免进程僵死
     */
    private void setupCrashHandler() {
        // The previous default handler is neither saved nor called. A non-looping crash on a
        // background thread therefore only ends that thread, and the process keeps running.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                String stack = null;
                try {
                    // All logging steps share one try block, so if getStackTrace fails, stack
                    // stays null and the upload below is skipped.
                    stack = getStackTrace(e);
                    Log.e("QqhkCrash",
                            "==== UNCAUGHT @" + System.currentTimeMillis()
                                    + " thread=" + t.getName() + " ====\n" + stack);
                    writeCrashToFile(stack);
                } catch (Throwable ignore) {}

                if (stack != null) {
                    final String stackCopy = stack;
                    // The upload runs on its own thread so the handler can go on. In the fatal
                    // cases it only has the 800 ms sleep below before the process is killed.
                    new Thread(() -> {
                        HttpURLConnection conn = null;
                        try {
                            // 异步上报到后台, 5s 超时
                            JSONObject body = new JSONObject();
                            body.put("stack", stackCopy);
                            body.put("thread", t.getName());
                            body.put("app", "xumu");
                            body.put("ver", "1.0");
                            body.put("ts", System.currentTimeMillis());

                            conn = (HttpURLConnection)
                                    new URL("https://app.example/api/diag/crash").openConnection();
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Content-Type", "application/json");
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(5000);
                            conn.setDoOutput(true);

                            OutputStream os = conn.getOutputStream();
                            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                            os.flush();
                            os.close();

                            // Reading the response code forces the request to complete; the code
                            // itself is not used.
                            conn.getResponseCode();
                            conn.disconnect();
                        } catch (Throwable ignore) {
                            // 上报失败不影响崩溃流程
                        } finally {
                            if (conn != null) conn.disconnect();
                        }
                    }).start();
                }

                // Toast 弹窗提示 (主线程)
                try {
                    // Posting to the main looper lets any crashing thread request a toast. After a
                    // main-thread crash that looper is no longer processing messages, so the toast
                    // may not appear.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(QqhkApplication.this,
                                "抱歉，应用遇到问题，已记录并上报",
                                Toast.LENGTH_LONG).show();
                    });
                } catch (Throwable ignore) {}

                // 崩溃循环或主线程崩溃(主线程 looper 已停, 进程无法再响应): 等 800ms 后直接结束进程
                if (isCrashLoop(System.currentTimeMillis()) || t == Looper.getMainLooper().getThread()) {
                    // The pause gives the upload thread and the posted toast a chance to run
                    // before killProcess and System.exit end the process.
                    try { Thread.sleep(800); } catch (Throwable ignore) {}
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }
        });
    }

    private static String getStackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the full trace, including causes, into the string.
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private void writeCrashToFile(String stack) {
        // Each store below has its own try block, so a failure in one does not stop the others.
        String logRecord = "==== crash @ " + System.currentTimeMillis() + " ====\n" + stack + "\n\n";
        // 持久化到 SharedPrefs
        try {
            // Each call overwrites last_crash, so preferences keep only the latest crash while the
            // file copies append.
            getSharedPreferences("qqhk_data", MODE_PRIVATE)
                    .edit()
                    .putString("last_crash", logRecord)
                    .apply();
        } catch (Throwable ignore) {}
        // 写入应用外部文件目录（无则内部存储）
        try {
            File extDir = getExternalFilesDir(null);
            File logFile = new File(extDir != null ? extDir : getFilesDir(), "qqhk_crash.txt");
            try (FileWriter fw = new FileWriter(logFile, true)) {
                fw.write(logRecord);
            }
        } catch (Throwable ignore) {}
        // 同时写入 /sdcard/Download/
        try {
            writeCrashToDownloads(logRecord);
        } catch (Throwable ignore) {}
    }

    /** 写入 /sdcard/Download/qqhk_crash.txt (Android 10+ 走 MediaStore, 低版本直接写文件) */
    private void writeCrashToDownloads(String content) {
        try {
            // Android 10 and later write through MediaStore; older versions write the file
            // directly in the public Download directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, "qqhk_crash.txt");
                values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                values.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS);
                // A later crash appends to the entry already there, so no renamed copy is made.
                android.net.Uri uri = findDownload(this, "qqhk_crash.txt");
                // A new entry is inserted with the values above only when none is found; otherwise
                // the values go unused.
                if (uri == null) uri = getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    OutputStream os = getContentResolver().openOutputStream(uri, "wa");
                    if (os != null) {
                        // getBytes without a charset uses the platform default, which is UTF-8 on
                        // Android.
                        try { os.write(content.getBytes()); } finally { os.close(); }
                    }
                }
            } else {
                File dlDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
                File logFile = new File(dlDir, "qqhk_crash.txt");
                try (FileWriter fw = new FileWriter(logFile, true)) {
                    fw.write(content);
                }
            }
        } catch (Throwable ignore) {}
    }

    /** This app's entry named name in the public Download folder, or null. */
    private static android.net.Uri findDownload(Context ctx, String name) {
        // Only the _ID column is queried. A URI is built from the first matching row and any
        // further matches are ignored, while a null or empty cursor gives null.
        try (android.database.Cursor c = ctx.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads._ID}, "_display_name=?", new String[]{name}, null)) {
            return c != null && c.moveToFirst()
                    ? android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)) : null;
        }
    }

    private void initDeviceId() {
        SharedPreferences sp = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        if (sp.getString("device_id", "").isEmpty()) {
            // A random UUID with hyphens removed and upper-cased gives a 32-character hex string.
            // It is created only when device_id is missing or empty, so the id stays the same
            // across launches while the app data is kept.
            String newId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString("device_id", newId).apply();
        }
    }

    // 全局 catch() 上报用 logUiError —— Android 10+ 写入 Download/qqhk_ui_error.txt
    public static void logUiError(String tag, Throwable t) {
        try {
            // Calls before onCreate has set appContext are dropped, with no logcat output either.
            if (appContext == null) return;
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            String s = "==== ui-error @ " + System.currentTimeMillis() + " [" + tag + "] ====\n" + sw + "\n\n";
            Log.e("QqhkUiError", s);
            // Below Android 10 no file is written, and only logcat and the last_ui_error
            // preference receive the error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, "qqhk_ui_error.txt");
                values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                values.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS);
                // The entry already there is reused, so one file holds the latest error.
                android.net.Uri uri = findDownload(appContext, "qqhk_ui_error.txt");
                if (uri == null) uri = appContext.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // "wt" replaces what the entry held with this error.
                    OutputStream os = appContext.getContentResolver().openOutputStream(uri, "wt");
                    if (os != null) {
                        try {
                            os.write(s.getBytes());
                        } finally {
                            os.close();
                        }
                    }
                }
            }
            // 最近一条持久化到 SharedPrefs (下次启动可读)
            appContext.getSharedPreferences("qqhk_data", MODE_PRIVATE)
                    .edit().putString("last_ui_error", s).apply();
        } catch (Throwable ignore) {}
    }
}
