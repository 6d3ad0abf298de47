package com.rennovan.xumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: device id, crash handler and upload, UI-error log. */
public class CrashJobsTest extends AppTestBase {

    @Test
    public void deviceIdIsMadeOnceKeptAndSentAtRegistration() {
        String id = data().getString("device_id", "");
        assertTrue(id, id.matches("[0-9A-F]{32}"));
        ((QqhkApplication) context()).onCreate(); // a later launch over the same storage
        assertEquals(id, data().getString("device_id", ""));

        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.tv_toggle_mode).performClick();
        ((EditText) a.findViewById(R.id.et_phone)).setText("13790000001");
        ((EditText) a.findViewById(R.id.et_password)).setText("secret123");
        ((CheckBox) a.findViewById(R.id.cb_agree_privacy)).setChecked(true);
        a.findViewById(R.id.btn_register).performClick();
        waitFor(a::isFinishing);
        assertEquals(id, server.deviceIdOf("13790000001"));
    }

    @Test
    public void uncaughtExceptionIsKeptUploadedAndShownOnceInDebugBuild() throws Exception {
        // A crash of the main thread leaves it with no running looper, so the process ends.
        assertEquals(1, exitStatusOf(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new RuntimeException("crash-probe-9"))));
        assertTrue(data().getString("last_crash", "").contains("crash-probe-9"));
        File dir = context().getExternalFilesDir(null);
        File log = new File(dir != null ? dir : context().getFilesDir(), "qqhk_crash.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("crash-probe-9"));
        waitFor(() -> !server.crashReports.isEmpty());
        assertTrue(server.crashReports.get(0).get("stack").toString().contains("crash-probe-9"));
        assertEquals("抱歉，应用遇到问题，已记录并上报", ShadowToast.getTextOfLatestToast());

        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        context().getSharedPreferences("qqhk_privacy", 0).edit().putBoolean("privacy_agreed", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("crash-probe-9"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void logUiErrorKeepsLastUiError() {
        // The Download copy goes through MediaStore; Robolectric's own file streams need module
        // access the test JVM does not open, so the first inserted entry gets an in-memory stream.
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        shadowOf(context().getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), download);
        QqhkApplication.logUiError("HomeFragment", new IllegalStateException("ui-probe"));
        String s = data().getString("last_ui_error", "");
        assertTrue(s, s.contains("[HomeFragment]") && s.contains("ui-probe"));
        assertEquals(s, download.toString());
    }
}
