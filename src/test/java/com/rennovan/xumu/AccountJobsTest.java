package com.rennovan.xumu;

import static com.rennovan.xumu.LaunchJobsTest.click;
import static com.rennovan.xumu.LaunchJobsTest.next;
import static com.rennovan.xumu.LaunchJobsTest.text;
import static com.rennovan.xumu.LaunchJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: security questions, forgot and change password, edit profile, the profile screen, 401. */
public class AccountJobsTest extends AppTestBase {

    private static int loginCode(String phone, String password) throws Exception {
        return call("POST", "https://app-server.example/api/user/login", null,
                new JSONObject().put("phone", phone).put("password", password)).getInt("code");
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void securityQuestionsThenForgotPasswordResetsIt() throws Exception {
        loginAs("13600000101");
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        click(f, R.id.btn_next);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(f, R.id.et_phone, "13600000101");
        click(f, R.id.btn_next);
        waitFor(() -> text(f, R.id.tv_msg).equals("❌ 该账号未设置密保问题"));
        assertEquals(View.GONE, visibility(f, R.id.layout_questions));

        SecuritySetupActivity s = Robolectric.buildActivity(SecuritySetupActivity.class).setup().get();
        type(s, R.id.et_q2, "最喜欢的牲畜？");
        type(s, R.id.et_a2, "黄牛");
        click(s, R.id.btn_save);
        assertEquals("问题1和答案1不能为空", ShadowToast.getTextOfLatestToast());
        type(s, R.id.et_q1, "出生城市？");
        type(s, R.id.et_a1, "呼和浩特");
        click(s, R.id.btn_save);
        waitFor(s::isFinishing);
        assertEquals("✅ 密保问题设置成功", text(s, R.id.tv_msg));

        click(f, R.id.btn_next);
        waitFor(() -> visibility(f, R.id.layout_questions) == View.VISIBLE);
        assertEquals("问题1：出生城市？", text(f, R.id.tv_q1));
        assertEquals("问题2：最喜欢的牲畜？", text(f, R.id.tv_q2));
        assertEquals(View.GONE, visibility(f, R.id.tv_q3));
        assertEquals(View.GONE, visibility(f, R.id.et_a3));

        type(f, R.id.et_a1, "呼和浩特");
        type(f, R.id.et_a2, "绵羊");
        type(f, R.id.et_new_password, "newpw1");
        type(f, R.id.et_new_password2, "newpw2");
        click(f, R.id.btn_reset);
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        type(f, R.id.et_new_password2, "newpw1");
        click(f, R.id.btn_reset);
        waitFor(() -> text(f, R.id.tv_msg).equals("❌ 密保答案不正确"));
        type(f, R.id.et_a2, "黄牛");
        click(f, R.id.btn_reset);
        waitFor(f::isFinishing);
        assertEquals("✅ 密码已重置，请使用新密码登录", text(f, R.id.tv_msg));
        assertEquals(400, loginCode("13600000101", "secret123"));
        assertEquals(0, loginCode("13600000101", "newpw1"));
    }

    @Test
    public void changePasswordChecksInputAndOldPasswordAndHandsExpiryToLogin() throws Exception {
        loginAs("13600000102");
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(c, R.id.et_new_password, "fresh1");
        click(c, R.id.btn_submit);
        assertEquals("原密码和新密码不能为空", ShadowToast.getTextOfLatestToast());
        type(c, R.id.et_old_password, "nope");
        type(c, R.id.et_new_password2, "fresh2");
        click(c, R.id.btn_submit);
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        type(c, R.id.et_new_password2, "fresh1");
        click(c, R.id.btn_submit);
        waitFor(() -> text(c, R.id.tv_msg).equals("❌ 原密码错误"));
        type(c, R.id.et_old_password, "secret123");
        click(c, R.id.btn_submit);
        waitFor(c::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, loginCode("13600000102", "fresh1"));

        data().edit().putString("token", "unknown-token").commit();
        ChangePasswordActivity expired = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(expired, R.id.et_old_password, "fresh1");
        type(expired, R.id.et_new_password, "fresh3");
        type(expired, R.id.et_new_password2, "fresh3");
        click(expired, R.id.btn_submit);
        waitFor(() -> !data().contains("token"));
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next(expired));
    }

    @Test
    public void editProfileShowsCurrentNameRefusesEmptyAndSavesNewOne() throws Exception {
        loginAs("13600000103");
        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        waitFor(() -> text(e, R.id.et_nickname).equals("用户0103"));
        type(e, R.id.et_nickname, "  ");
        click(e, R.id.btn_save);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        type(e, R.id.et_nickname, "草原牧人");
        click(e, R.id.btn_save);
        waitFor(e::isFinishing);
        assertEquals("资料已更新", ShadowToast.getTextOfLatestToast());
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> text(p, R.id.tv_nickname).equals("草原牧人"));

        data().edit().putString("token", "unknown-token").commit();
        EditProfileActivity expired = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        type(expired, R.id.et_nickname, "新名字");
        click(expired, R.id.btn_save);
        waitFor(() -> !data().contains("token"));
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next(expired));
    }

    @Test
    public void profileShowsUserAndBindingAnInviteCodeMakesAPromoter() throws Exception {
        String code = register("13600000104", "pw", null).getJSONObject("user").getString("invite_code");
        loginAs("13600000105");
        server.addCoins("13600000105", 4321);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> text(p, R.id.tv_coins).equals("金币余额：4321"));
        assertEquals("用户0105", text(p, R.id.tv_nickname));
        assertEquals(View.VISIBLE, visibility(p, R.id.layout_invite_input));
        assertEquals(View.GONE, visibility(p, R.id.tv_role));

        type(p, R.id.et_invite_code, code);
        click(p, R.id.btn_bind_invite);
        waitFor(() -> visibility(p, R.id.tv_role) == View.VISIBLE);
        assertEquals("绑定成功，您已成为推客", ShadowToast.getTextOfLatestToast());
        assertEquals("身份：推客", text(p, R.id.tv_role));
        assertTrue(text(p, R.id.tv_my_invite_code).matches("邀请码：\\w{6}"));
        assertEquals(View.GONE, visibility(p, R.id.layout_invite_input));
    }

    @Test
    public void profileEntriesOpenTheirScreensAndLogoutDropsToken() throws Exception {
        loginAs("13600000106");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        int[] ids = {R.id.btn_wallet, R.id.btn_favorites, R.id.btn_earnings, R.id.btn_security, R.id.btn_change_password,
                R.id.tv_avatar, R.id.tv_nickname, R.id.btn_privacy, R.id.btn_agreement};
        Class<?>[] screens = {WalletActivity.class, FavoriteActivity.class, WithdrawActivity.class, SecuritySetupActivity.class,
                ChangePasswordActivity.class, EditProfileActivity.class, EditProfileActivity.class, PrivacyActivity.class,
                UserAgreementActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(p, ids[i]);
            assertEquals(screens[i].getName(), next(p));
        }
        int[] tabs = {R.id.btn_earn, 1, R.id.btn_promoter, 2};
        for (int i = 0; i < tabs.length; i += 2) {
            click(p, tabs[i]);
            Intent main = shadowOf(p).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(tabs[i + 1], main.getIntExtra("tab", -1));
        }
        click(p, R.id.tv_company);
        Intent beian = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, beian.getAction());
        assertEquals("https://beian.miit.gov.cn", beian.getDataString());

        click(p, R.id.btn_logout);
        assertFalse(data().contains("token"));
        assertTrue(p.isFinishing());
        assertEquals(ProfileActivity.class.getName(), next(p));
    }

    @Test
    public void unknownTokenOnProfileSendsUserToLoginAndProfileThenOffersLogin() {
        data().edit().putString("token", "no-such-token").commit();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> !data().contains("token"));
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next(p));

        ProfileActivity out = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(View.VISIBLE, visibility(out, R.id.layout_not_logged_in));
        assertEquals(View.GONE, visibility(out, R.id.layout_logged_in));
        click(out, R.id.btn_login);
        assertEquals(LoginActivity.class.getName(), next(out));
    }
}
