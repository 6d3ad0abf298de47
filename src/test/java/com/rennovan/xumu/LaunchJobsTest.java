/*
 * Covers the launch path through SplashActivity, the login and register forms, and MainActivity's
 * tabs and top button. The splash shows a privacy dialog whose buttons open the policy, accept or
 * refuse. Acceptance is stored in its own preference file and, together with any stored token,
 * decides whether login or the main screen comes next. Where the app is expected to end,
 * exitStatusOf wraps the call that should trigger the exit, and the status is checked to be 0.
 */
package com.rennovan.xumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: the launch gate, the login screen and the main screen's tabs and top button. */
public class LaunchJobsTest extends AppTestBase {

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String next(Activity a) {
        // Class name of the activity most recently started by a; throws if none was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static AlertDialog privacyDialog() {
        // Also asserts the dialog is showing with the privacy title, so a splash that skipped the
        // prompt fails here.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("隐私政策提示", shadowOf(d).getTitle().toString());
        return d;
    }

    private static boolean agreed() {
        // Reads the consent flag from its separate preference file; false when it was never
        // written.
        return context().getSharedPreferences("qqhk_privacy", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false);
    }

    /** MainActivity's parts: 0 top bar (title, login/profile button), 1 tab content, 2 tab bar. */
    private static ViewGroup mainPart(Activity main, int index) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /** The label of the tab shown in gold. */
    private static String selectedTab(Activity main) {
        // Concatenates the labels of all tabs drawn in the gold colour: "" if none is highlighted,
        // both labels joined if two are. Each tab's label is its second child.
        String found = "";
        for (int i = 0; i < 3; i++) {
            TextView label = (TextView) ((ViewGroup) mainPart(main, 2).getChildAt(i)).getChildAt(1);
            if (label.getCurrentTextColor() == 0xFFF5B81C) found += label.getText();
        }
        return found;
    }

    private static String allText(View v) {
        // Pre-order concatenation of every TextView's text under v. This lets the policy screen be
        // checked for content without depending on its layout.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void freshInstallAsksConsentThenGoesToLoginOrMainByToken() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog d = privacyDialog();
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling runs the posted work, so the policy screen's start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent privacy = shadowOf(s).getNextStartedActivity();
        String policy = allText(Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get().getWindow().getDecorView());
        assertTrue(policy, policy.startsWith("‹ 返回隐私政策") && policy.contains("设备") && policy.contains("通讯录"));
        // After 600 ms a new dialog instance must be the latest one, which shows the prompt is
        // re-created after the policy screen is visited rather than left open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());

        privacyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting stores consent and starts LoginActivity, which the next lines check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agreed());
        Intent login = shadowOf(s).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Backing out of login ends the app.
        assertEquals(0, exitStatusOf(() -> shadowOf(s).receiveResult(login, Activity.RESULT_CANCELED, null)));
        assertTrue(s.isFinishing());

        // Consent is kept: the next launch asks nothing and, with a token, opens the main screen.
        data().edit().putString("token", "t").commit();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusingPrivacyEndsTheApp() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        privacyDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The exit happens when the main looper runs, so exitStatusOf wraps the idle call rather
        // than the button click.
        assertEquals(0, exitStatusOf(() -> shadowOf(Looper.getMainLooper()).idle()));
        assertTrue(s.isFinishing());
        assertFalse(agreed());
    }

    @Test
    public void registerWithPromoterCodeThenLoginOpensMainScreen() throws Exception {
        JSONObject inviter = register("13600000010", "pw111", null);
        LoginActivity reg = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switches the form to register mode, where the promoter code field is used.
        click(reg, R.id.tv_toggle_mode);
        type(reg, R.id.et_phone, "13600000011");
        type(reg, R.id.et_password, "pw222");
        type(reg, R.id.et_promoter_code, inviter.getJSONObject("user").getString("invite_code"));
        click(reg, R.id.cb_agree_privacy);
        click(reg, R.id.btn_register);
        // Success finishes the login screen with RESULT_OK, which is what the splash later relies
        // on.
        waitFor(reg::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        JSONObject team = call("GET", "https://app.example/api/user/overview", inviter.getString("token"), null);
        // The inviter's overview now counts the new account as one direct member.
        assertEquals(1, team.getJSONObject("data").getJSONObject("teamInfo").getInt("directCount"));

        // A later launch with consent and no token: login from the splash, then the main screen.
        data().edit().clear().commit();
        context().getSharedPreferences("qqhk_privacy", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", true).commit();
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent loginIntent = shadowOf(s).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        type(login, R.id.et_phone, "13600000011");
        type(login, R.id.et_password, "pw222");
        click(login, R.id.cb_agree_privacy);
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // A second login through the API supplies the user id that the app should have stored.
        JSONObject me = call("POST", "https://app-server.example/api/user/login", null,
                new JSONObject().put("phone", "13600000011").put("password", "pw222")).getJSONObject("data");
        assertEquals(me.getJSONObject("user").getString("id"), data().getString("user_id", ""));
        assertTrue(data().contains("token"));
        // Handing login's result back to the splash makes it continue to the main screen.
        shadowOf(s).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), next(s));
    }

    @Test
    public void loginRefusesUntickedEmptyAndWrongInputAndTogglesPasswordAndMode() throws Exception {
        register("13600000020", "right1", null);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.et_phone, "13600000020");
        type(a, R.id.et_password, "wrong1");
        click(a, R.id.btn_login);
        // The consent checkbox is checked first: filled fields are still refused while it is
        // unticked.
        assertEquals("请先阅读并同意隐私政策", ShadowToast.getTextOfLatestToast());
        click(a, R.id.cb_agree_privacy);
        type(a, R.id.et_phone, "");
        click(a, R.id.btn_login);
        assertEquals("请填写手机号和密码", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_phone, "13600000020");
        click(a, R.id.btn_login);
        // A wrong password goes to the server, and the button comes back enabled when the reply
        // arrives, so the error toast can be read then.
        waitFor(() -> a.findViewById(R.id.btn_login).isEnabled());
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        EditText pw = a.findViewById(R.id.et_password);
        click(a, R.id.iv_toggle_password);
        // Masking with TYPE_MASK_VARIATION isolates the password variation from the class bits of
        // the input type.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pw.getInputType() & InputType.TYPE_MASK_VARIATION);
        click(a, R.id.iv_toggle_password);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pw.getInputType() & InputType.TYPE_MASK_VARIATION);

        click(a, R.id.tv_toggle_mode);
        assertEquals("已有账号？点此登录", text(a, R.id.tv_toggle_mode));
        click(a, R.id.tv_toggle_mode);
        assertEquals("没有账号？点此注册", text(a, R.id.tv_toggle_mode));
        // Back in login mode, the register button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_register).getVisibility());
    }

    @Test
    public void mainTabsSwitchAreRememberedAndJumpAndTopButtonFollowsToken() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh MainActivity with no saved tab starts on the home tab, and the logged-out top
        // button opens LoginActivity.
        assertEquals("首页", selectedTab(m));
        TextView top = (TextView) mainPart(m, 0).getChildAt(1);
        assertEquals("登录", top.getText().toString());
        top.performClick();
        assertEquals(LoginActivity.class.getName(), next(m));

        mainPart(m, 2).getChildAt(2).performClick();
        assertEquals("推客", selectedTab(m));
        assertEquals(View.VISIBLE, mainPart(m, 1).getChildAt(2).getVisibility());
        assertEquals(View.GONE, mainPart(m, 1).getChildAt(0).getVisibility());
        // A new MainActivity reopens the promoter tab, so the chosen tab is remembered between
        // instances.
        assertEquals("推客", selectedTab(Robolectric.buildActivity(MainActivity.class).setup().get()));

        loginAs("13600000030");
        // The "tab" extra chooses the earn tab over the remembered promoter tab.
        MainActivity jump = Robolectric.buildActivity(MainActivity.class,
                new Intent(context(), MainActivity.class).putExtra("tab", 1)).setup().get();
        // Advances the main looper clock 150 ms before the highlight is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("赚钱", selectedTab(jump));
        top = (TextView) mainPart(jump, 0).getChildAt(1);
        // With a token, the top button becomes the profile entry and starts ProfileActivity.
        assertEquals("我的", top.getText().toString());
        top.performClick();
        assertEquals(ProfileActivity.class.getName(), next(jump));
    }
}
