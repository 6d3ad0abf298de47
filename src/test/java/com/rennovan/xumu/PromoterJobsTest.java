/*
 * Exercises the promoter tab of MainActivity and the member and team detail screens against the
 * test server. Referral chains are built with API calls, and the tests then read the rendered
 * figures. team() creates a chain whose check-ins produce commissions, and withdrawOne() adds a
 * withdrawal for the detail screens to list. Views are found by their text or hint and read by
 * position next to a label, so the asserts follow each layout's child order.
 */
package com.rennovan.xumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Issue 8: the promoter tab, its team and commission lists, and the member screens. */
public class PromoterJobsTest extends AppTestBase {
    private static final String API = "https://promo.example";
    private static final String PW = "secret123";

    /** Opens the main screen on the promoter tab (the tab last shown). */
    private static MainActivity main() {
        // Saving tab 2 before the build makes the activity reopen on the promoter tab.
        data().edit().putInt("current_tab", 2).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ViewGroup mainLayout(MainActivity m) {
        return (ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The promoter tab's view: the third view of the content frame. */
    private static ViewGroup promoter(MainActivity m) {
        // The content frame is child 1 of the main layout, and the promoter view is its child 2,
        // matching the third entry of the tab bar.
        return (ViewGroup) ((ViewGroup) mainLayout(m).getChildAt(1)).getChildAt(2);
    }

    /** The first text view under v showing text (or hinting it), depth first; null if none. */
    private static TextView find(View v, String text) {
        // Matching the hint as well lets an empty EditText be found by its placeholder.
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint())))) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The text of child i of the view that holds the one showing label. */
    private static String beside(View root, String label, int i) {
        // Index 0 reads a value placed before its label (the team counts), index 1 one placed
        // after it.
        return ((TextView) ((ViewGroup) find(root, label).getParent()).getChildAt(i)).getText().toString();
    }

    /** The view that follows a section title. */
    private static ViewGroup after(View root, String title) {
        View t = find(root, title);
        ViewGroup parent = (ViewGroup) t.getParent();
        // The section's content is the title's next sibling within the same parent.
        return (ViewGroup) parent.getChildAt(parent.indexOfChild(t) + 1);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static JSONObject profile(String token) throws Exception {
        return call("GET", API + "/api/user/profile", token, null).getJSONObject("data");
    }

    /**
     * Logs in as p+"1", who registered with p+"0"'s code and so is a promoter; p+"2" joins with its code and p+"3" with p+"2"'s
     * code, and both check in once (100 coins each). Returns the logged-in user's profile and the
     * register answers of p+"2" and p+"3".
     */
    private static JSONObject[] team(String p) throws Exception {
        String top = register(p + "0", PW, null).getJSONObject("user").getString("invite_code");
        // This login uses the top user's invite code, which makes the logged-in user a promoter.
        String a = loginAs(p + "1", top);
        JSONObject b = register(p + "2", PW, profile(a).getString("invite_code"));
        JSONObject c = register(p + "3", PW, b.getJSONObject("user").getString("invite_code"));
        // Each check-in pays 100 coins, and these two check-ins produce the commissions the
        // promoter tab is expected to show.
        call("POST", API + "/api/user/checkin", b.getString("token"), null);
        call("POST", API + "/api/user/checkin", c.getString("token"), null);
        return new JSONObject[] {profile(a), b, c};
    }

    /** The member p+"2" gets 10000 coins, exchanges them and asks to withdraw ¥1 by Alipay. */
    private void withdrawOne(String p, JSONObject member) throws Exception {
        server.addCoins(p + "2", 10000);
        String t = member.getString("token");
        // Exchanging all 10000 coins funds the ¥1 withdrawal and gives the 10000-coin withdrawn
        // figure the detail screens show.
        call("POST", API + "/api/user/exchange", t, new JSONObject().put("coins", 10000));
        call("POST", API + "/api/withdraw/apply", t, new JSONObject().put("amount", 1).put("method", "alipay")
                .put("account", "member@example.com").put("name", "张三"));
    }

    @Test
    public void invitePageBindsPlainUserIntoPromoter() throws Exception {
        MainActivity m = main();
        ViewGroup p = promoter(m);
        // Logged out, the tab already shows the not-a-promoter page.
        assertTrue(find(p, "您还不是推客").isShown());

        String top = register("13600000010", PW, null).getJSONObject("user").getString("invite_code");
        String own = profile(loginAs("13600000011")).getString("invite_code");
        ((ViewGroup) mainLayout(m).getChildAt(2)).getChildAt(2).performClick();
        waitFor(() -> find(p, "您还不是推客").isShown());

        TextView bind = find(p, "确定，成为推客");
        bind.performClick();
        // An empty code is refused with a prompt, and that toast is asserted without waiting.
        assertTrue(ShadowToast.showedToast("请输入邀请码"));
        EditText input = (EditText) find(p, "请输入邀请码");
        input.setText("ZZZZZZ");
        bind.performClick();
        // An unknown code is refused with the server's message, and the page stays as it was.
        waitFor(() -> ShadowToast.showedToast("邀请码不存在"));
        assertTrue(find(p, "您还不是推客").isShown());

        input.setText(top);
        bind.performClick();
        // A valid code turns the page into the promoter view, showing the user's own code as read
        // from the profile before binding.
        waitFor(() -> find(p, "您的专属推广码").isShown() && own.equals(beside(p, "您的专属推广码", 1)));
        assertTrue(ShadowToast.showedToast("绑定成功，您已成为推客"));
        assertFalse(find(p, "您还不是推客").isShown());
    }

    @Test
    public void promoterSeesFiguresTeamAndCommissionsCopiesSharesAndRefreshesOnTabTap() throws Exception {
        String code = team("1360000002")[0].getString("invite_code");
        MainActivity m = main();
        ViewGroup p = promoter(m);
        waitFor(() -> find(p, "[二级] 用户0023") != null && after(p, "💰 佣金明细").getChildCount() == 3);

        assertEquals(code, beside(p, "您的专属推广码", 1));
        assertEquals("1", beside(p, "直推", 0));
        assertEquals("1", beside(p, "间推", 0));
        assertEquals("2", beside(p, "团队", 0));
        // Commission is 15 coins: 10% of member 0022's 100-coin check-in plus 5% of level-2 member
        // 0023's.
        assertEquals("15.0金币", beside(p, "今日推客佣金", 1));
        assertEquals("15.0金币", beside(p, "本月累计", 1));
        // The team list: level-1 and level-2 members with what they earned.
        assertEquals("累计110金币 · 今日+110金币", beside(p, "用户0022", 1));
        assertEquals("累计100金币 · 今日+100金币", beside(p, "[二级] 用户0023", 1));
        assertTrue(find(p, "团队 2 人").isShown());
        // The commission list, newest first: 5% from the level-2 member, 10% from the level-1 one.
        ViewGroup com = after(p, "💰 佣金明细");
        assertEquals("+5金币", beside(com, "用户0023(间推)", 1));
        assertEquals("+10金币", beside(com, "用户0022", 1));
        assertTrue(((TextView) ((ViewGroup) com.getChildAt(2)).getChildAt(1)).getText().toString()
                .endsWith(" · 待结算 · checkin"));

        find(p, "复制推广码").performClick();
        ClipboardManager cm = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("推广码已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        find(p, "分享推广链接").performClick();
        // Sharing starts a chooser, and the ACTION_SEND intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://promo.example/download?code=" + code));

        // A new direct member, added through the API, appears only after the tab is tapped again
        // and reloads.
        register("13600000024", PW, code);
        ((ViewGroup) mainLayout(m).getChildAt(2)).getChildAt(2).performClick();
        waitFor(() -> find(p, "用户0024") != null);
        assertEquals("2", beside(p, "直推", 0));
        assertTrue(find(p, "团队 3 人").isShown());
    }

    @Test
    public void networkFailureShowsRetryPageAndRetryReloads() throws Exception {
        loginAs("13600000031");
        // With the server stopped, loading the tab fails and the retry page is shown.
        server.stop();
        MainActivity m = main();
        ViewGroup p = promoter(m);
        waitFor(() -> find(p, "点击重试").isShown());

        server = StubServer.start();
        // A fresh server instance is started and a new user is logged in, who is not a promoter,
        // so retry has to end on the invite page.
        loginAs("13600000032");
        find(p, "点击重试").performClick();
        waitFor(() -> find(p, "您还不是推客").isShown());
        assertFalse(find(p, "点击重试").isShown());
    }

    @Test
    public void teamRowOpensMemberDetailWithProfileIncomeWithdrawalsAndTabs() throws Exception {
        JSONObject member = team("1360000004")[1];
        withdrawOne("1360000004", member);
        MainActivity m = main();
        ViewGroup p = promoter(m);
        waitFor(() -> find(p, "用户0042") != null);
        ((View) find(p, "用户0042").getParent()).performClick();
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals(MemberDetailActivity.class.getName(), open.getComponent().getClassName());

        MemberDetailActivity d = Robolectric.buildActivity(MemberDetailActivity.class, open).setup().get();
        ViewGroup income = d.findViewById(R.id.member_detail_income_list);
        ViewGroup withdraws = d.findViewById(R.id.member_detail_withdraw_list);
        waitFor(() -> d.findViewById(R.id.member_detail_loading).getVisibility() == View.GONE
                && income.getChildCount() == 6 && withdraws.getChildCount() == 1);
        assertEquals("用户0042", text(d, R.id.member_detail_name));
        assertEquals("136****0042", text(d, R.id.member_detail_phone));
        // Of the 10110 coins earned (10000 added, 100 from check-in, 10 from commission), 10000
        // were exchanged, leaving 110 coins, shown as ¥0.01.
        assertEquals("110金币 ≈ ¥0.01", text(d, R.id.member_detail_coins));
        assertEquals("累计收益: 10110金币", text(d, R.id.member_detail_total_earned));
        assertEquals("已提现: 10000金币", text(d, R.id.member_detail_withdrawn));
        assertEquals("角色: 推客", text(d, R.id.member_detail_role));
        // The income list: its total, then the newest record first, down to the check-in.
        assertEquals("📊 总收入: ¥1.01", ((TextView) income.getChildAt(0)).getText().toString());
        assertEquals("+100", beside(income, "签到 · 连续签到第1天", 1));
        assertEquals("¥1.00", beside(withdraws, "支付宝", 1));
        assertEquals("处理中", beside(withdraws, "支付宝", 2));

        assertTrue(income.isShown());
        // Only the income list is visible at first; the tab buttons switch which list is shown.
        assertFalse(withdraws.isShown());
        d.findViewById(R.id.btn_tab_withdraw).performClick();
        assertTrue(withdraws.isShown());
        assertFalse(income.isShown());
        d.findViewById(R.id.btn_tab_income).performClick();
        assertTrue(income.isShown());

        // Someone outside the user's team: the server refuses, and the screen stops loading.
        MemberDetailActivity other = Robolectric.buildActivity(MemberDetailActivity.class,
                new Intent(context(), MemberDetailActivity.class).putExtra("memberId", 999999)).setup().get();
        waitFor(() -> other.findViewById(R.id.member_detail_loading).getVisibility() == View.GONE);
        // A member id outside the team is refused, and the screen hides its loading view and
        // toasts the failure.
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teamDetailShowsIncomeAndWithdrawalsWhenStartedWithMemberExtras() throws Exception {
        JSONObject member = team("1360000005")[1];
        withdrawOne("1360000005", member);
        Intent i = new Intent(context(), TeamDetailActivity.class)
                .putExtra("member_id", member.getJSONObject("user").getInt("id")).putExtra("member_name", "用户0052");
        TeamDetailActivity d = Robolectric.buildActivity(TeamDetailActivity.class, i).setup().get();
        RecyclerView list = d.findViewById(R.id.rv_list);
        // Three income rows, newest first: the 10000 added coins, the 10-coin commission and the
        // 100-coin check-in.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("用户0052 的明细", text(d, R.id.tv_title));
        assertEquals("累计收入: 10110金币", text(d, R.id.tv_member_coins));
        assertEquals("+10000金币", beside(list.getChildAt(0), "其他", 1));
        assertEquals("+10金币", beside(list.getChildAt(1), "推客佣金", 1));
        assertEquals("+100金币", beside(list.getChildAt(2), "签到", 1));

        d.findViewById(R.id.tab_withdraw).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("待审核", beside(list.getChildAt(0), "发票转账 1.00元", 1));

        // The income reply comes in while the user has gone back to withdrawals: it is dropped.
        d.findViewById(R.id.tab_income).performClick();
        // The pause lets the income request's reply arrive and be queued on the main looper before
        // the switch back to withdrawals.
        Thread.sleep(1000);
        d.findViewById(R.id.tab_withdraw).performClick();
        boolean incomeShown = false;
        // Running queued tasks one at a time and checking the adapter after each catches even a
        // brief showing of the three income rows, not just the final state.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            incomeShown |= list.getAdapter().getItemCount() == 3;
        }
        assertFalse("income rows on the withdraw tab", incomeShown);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("待审核", beside(list.getChildAt(0), "发票转账 1.00元", 1));
    }
}
